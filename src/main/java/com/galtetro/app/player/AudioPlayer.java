/*
 * Plays Audio items either through a local Android MediaPlayer or, when a cast session is
 * connected, through the inherited cast calls, and isConnected is checked on each call to pick the
 * route. Commands arrive through execute and go to play, pause, resume, stop, seek and track
 * navigation. Most of them read the current item from the PlayList singleton, while mCurrentTrack
 * holds the item that was actually loaded. Local playback runs in this order: play resets the
 * player, sets the data source and calls prepareAsync; then onPrepared starts playback, restores
 * the saved position and reports PLAYING. mState is written only by changeState, which also posts
 * a PlayerStatus on the EventBus. Position and percent progress are stored through
 * SavePlayingPositionJob on pause, stop, seek, track change and completion.
 */
package com.galtetro.app.player;

import android.app.Service;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.podcast.DeleteFromPendingJob;
import com.galtetro.app.api.podcast.GetAudioInfoJob;
import com.galtetro.app.downloader.AudioManager;
import com.galtetro.app.downloader.DownloadChangedEvent;
import com.galtetro.app.job.SavePlayingPositionJob;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioDownload;
import com.galtetro.app.model.AudioPending;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.player.remote.RemoteControlImageJob;
import com.galtetro.app.playlist.PlayList;
import com.galtetro.app.service.PlayerService;
import com.galtetro.app.util.GaltetroUtils;
import com.galtetro.app.util.Log;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * The buffering, completion, error and prepared callbacks of the MediaPlayer all come to this same
 * object, which initMediaPlayer registers on every new player.
 */
public class AudioPlayer extends TrackPlayer<Audio> implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    /**
     * Created lazily and set back to null in release, so the next getMediaPlayer call builds a
     * fresh player.
     */
    private MediaPlayer mPlayer;
    /**
     * Base percent for the buffering throttle in onBufferingUpdate; a BUFFERING event is posted
     * only after a rise of at least 5 from this value.
     */
    private int previousPercent;
    /**
     * Current playback state, written only by changeState; most commands check it before calling
     * the MediaPlayer.
     */
    private PlayerState mState;

    public AudioPlayer(Context context, Service service) {
        super(context, service);
    }

    /**
     * Builds and resets a player on first use after construction or after release.
     */
    protected MediaPlayer getMediaPlayer() {
        if (mPlayer == null) {
            initMediaPlayer();
            mPlayer.reset();
        }

        return mPlayer;
    }

    /**
     * Wires all four listeners and a partial wake lock so the CPU keeps running during playback
     * with the screen off, then reports INITIALIZED. An UnsatisfiedLinkError from native media
     * code is caught and printed.
     */
    protected void initMediaPlayer() {
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setOnBufferingUpdateListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setWakeMode(mContext.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            changeState(PlayerState.INITIALIZED);

        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees what the player holds: the superclass resources, the Wi-Fi wait timers, the remote
     * control registration, the MediaPlayer, the EventBus subscription, the Wi-Fi lock and the
     * notification.
     */
    @Override
    public void release() {
        super.release();

        stopWifiTimers();

        unregisterRemoteControl();

        MediaPlayer player = getMediaPlayer();
        try {
            // stop throws IllegalStateException when the player is in a state that does not allow
            // it; the exception is swallowed so that release still runs.
            player.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        player.release();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Clearing the field makes getMediaPlayer build a new player next time.
        mPlayer = null;

        // UNINITIALIZED also makes changeState drop mCurrentTrack, after the status carrying the
        // old track id has been posted.
        changeState(PlayerState.UNINITIALIZED);

        releaseWifiLock();

        dismissNotification();
    }

    /**
     * Saves the loaded track's position before release, because release clears mCurrentTrack
     * through the UNINITIALIZED change; after that the hosting service is stopped.
     */
    public void close() {
        if (mCurrentTrack != null) {
            savePlayingPosition(mCurrentTrack);
        }

        release();

        PlayerService.stopService(mContext);
    }

    /**
     * Dispatches a command from the UI or the remote controls. values is read only for SEEKTO,
     * where values[0] must be an Integer position in milliseconds.
     */
    @Override
    public void execute(Action action, Object... values) {
        switch (action) {
            case PLAY:
                play(false);
                break;
            case PLAY_PAUSE:
                // PLAY_PAUSE toggles: a paused player resumes, a playing one pauses, and any other
                // state starts the current playlist item.
                if (mState == PlayerState.PAUSE) {
                    resume();
                } else if (mState == PlayerState.PLAYING) {
                    pause();
                } else {
                    play(false);
                }
                break;
            case FORCE_PLAY:
                // Stops first so the item is loaded again with forcePlay true, which skips the
                // listen-on-Wi-Fi check in play.
                stop();
                play(true);
                break;
            case PAUSE:
                pause();
                break;
            case RESUME:
                resume();
                break;
            case STOP:
                stop();
                break;
            case SEEKTO:
                Integer msecs = (Integer) values[0];
                seekTo(msecs);
                break;
            case NEXT:
                next();
                break;
            case PREVIOUS:
                previous();
                break;
            case CLOSE:
                close();
                break;
            case SPEED_1X:
            case SPEED_1_35X:
            case SPEED_1_5X:
            case SPEED_1_75X:
                changeSpeed(action);
                break;
            case SEEK_PREV:
                seekToPrevious();
                break;
            case SEEK_NEXT:
                seekToNext();
                break;
        }
    }

    /**
     * Runs when a track ends on its own. It saves the position, marks the track COMPLETED and
     * removes it from the playlist unless it is the only item. It can also delete the download and
     * the pending entry, and it stops playback when no item follows.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Saved before COMPLETED is set, so the stop call below skips its own save, which is made
        // only when the state is not COMPLETED.
        savePlayingPosition();

        changeState(PlayerState.COMPLETED);

        stopMarkAsListened();

        // Read before removeAudio, while the finished item is still the current one.
        Audio audio = PlayList.getInstance(mContext).getCurentAudio();
        MediaPlayer player = getMediaPlayer();
        player.stop();
        releaseWifiLock();

        // When at most one item is left, that item counts as the last audio and stays in the
        // playlist.
        boolean isLastAudio = PlayList.getInstance(mContext).getNumAudios() <= 1;
        if (!isLastAudio) {
            PlayList.getInstance(mContext).removeAudio(audio);
        }

        // Removes the local download and the pending row for the finished audio, and queues
        // DeleteFromPendingJob for it.
        if (UserPreferences.isDeleteAfterListen(mContext)) {
            AudioManager.deleteDownload(mContext, audio);

            AudioPending.deleteAudio(audio.getId());
            DeleteFromPendingJob pendingJob = new DeleteFromPendingJob(mContext, audio);
            GaltetroJobManager.getInstance(mContext).addJob(pendingJob);
        }

        // With no following item, playback stops. With continuous play on, LOAD_MORE_AUDIOS is
        // posted as sticky, so a subscriber that registers later still receives it.
        if (!PlayList.getInstance(mContext).hasNext()) {
            stop();

            if (UserPreferences.isContinuousPlay(mContext)) {
                EventBus.getDefault().postSticky(Action.LOAD_MORE_AUDIOS);
            }
        }
    }

    /**
     * Any MediaPlayer error moves the state to ERROR, stops and resets the player and then
     * releases it. Returning true tells MediaPlayer the error was handled, so onCompletion is not
     * called.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releaseWifiLock();

        MediaPlayer player = getMediaPlayer();
        // Only for MEDIA_ERROR_UNKNOWN is the position saved first, and only if playback had moved
        // past 0.
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            int currentPosition = player.getCurrentPosition();
            if (currentPosition > 0) {
                savePlayingPosition(mCurrentTrack);
            }
            changeState(PlayerState.ERROR);
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            player.reset();
            // release then posts UNINITIALIZED, so listeners see ERROR followed by UNINITIALIZED.
            release();

        } else {
            changeState(PlayerState.ERROR);
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            player.reset();
            release();
        }

        return true;
    }

    /**
     * Called once prepareAsync has finished. It starts playback, jumps to the saved position and
     * reports PLAYING.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Audio audio = PlayList.getInstance(mContext).getCurentAudio();
        // A downloaded item is reported as 100 percent buffered right away.
        if (audio.getStatus() == Audio.Status.DOWNLOADED) {
            PlayerStatus status = new PlayerStatus(audio.getId(), PlayerState.BUFFERING, 100);
            EventBus.getDefault().post(status);
        }

        try {
            mp.start();

            int progress = audio.getPlayPosition();
            // Restores the position only for a track that was partly heard and whose saved
            // position lies inside the duration. A stored progress of 100 counts as finished, so
            // such a track plays from the start.
            if (audio.getPlayProgress() != 100 && progress > 0 && progress < mp.getDuration()) {
                //Coger 5 segundos antes para que sea capaz ya cargado y reproducir a partir de ahi
                if (progress > 5000) {
                    progress = progress - 5000;
                }
                // Example: a saved 125000 ms resumes at 120000 ms, while a saved 3000 ms is not
                // above 5000 and stays at 3000 ms.
                mp.seekTo(progress);
            }

            changeState(PlayerState.PLAYING);

        } catch (IllegalStateException e) {
            e.printStackTrace();
            // On failure the state becomes ERROR and startMarkAsListened is not reached.
            changeState(PlayerState.ERROR);

            return;
        }

        startMarkAsListened();
    }

    /**
     * A paused player resumes instead of reloading. Otherwise the current playlist item is loaded,
     * and nothing happens when there is no item or its file is null.
     */
    @Override
    public void play(boolean forcePlay) {
        if (mState == PlayerState.PAUSE) {
            resume();
        } else {
            Audio audio = PlayList.getInstance(mContext).getCurentAudio();
            if (audio == null || audio.getFile() == null) return;
            play(audio, forcePlay);
        }
    }

    /**
     * Works out a playable source for the item. It then either hands the item to the cast session
     * or loads it into the local MediaPlayer with prepareAsync; local playback itself starts later
     * in onPrepared.
     */
    @Override
    public void play(Audio audio, boolean forcePlayback) {
        super.play(audio, forcePlayback);

        Log.d("Play audio: " + audio.getId());

        // onAudioChanged saves the position of mCurrentTrack before the field is replaced below,
        // and shows the remote controls and the notification for the new item.
        onAudioChanged(audio);

        //Si queremos reproducir un audio que está marcado como descargado y no tiene un fichero asociado, cambiamos su status a error.
        String file = audio.getFile();
        // A DOWNLOADED item whose file is still an http URL gets its path from the matching
        // AudioDownload row when one exists. Otherwise its file falls back to the link and the
        // item is saved with status ERROR.
        if (audio.getStatus() == Audio.Status.DOWNLOADED && file != null && file.startsWith("http")) {
            AudioDownload download = new Select().from(AudioDownload.class).where("audio=?", audio.getId()).executeSingle();
            if (download != null) {
                audio.setFile(download.getFile());
                file = download.getFile();
            } else {
                if (!TextUtils.isEmpty(audio.getLink()))
                    audio.setFile(audio.getLink());

                audio.setStatus(Audio.Status.ERROR);
                audio.saveAudio(false, Audio.Status.ERROR);
                Crashlytics.logException(new Exception("[AudioPlayer] El audio esta en estado downloaded pero no se ha encontrado en tabla de audios descargados: " + file));
            }
        } else if (audio.getStatus() == Audio.Status.DOWNLOADED && file != null && !GaltetroUtils.isValidFile(file)) {
            if (!TextUtils.isEmpty(audio.getLink()))
                audio.setFile(audio.getLink());

            audio.setStatus(Audio.Status.ERROR);
            audio.saveAudio(false, Audio.Status.ERROR);

            Crashlytics.logException(new Exception("[AudioPlayer] El audio esta en estado downloaded pero la url no es un fichero valido: " + file));
        }

        // With no file, or with a local path that does not exist on disk, the link is used
        // instead. With no link either, the item's details are requested through GetAudioInfoJob
        // and the state becomes ERROR.
        if (file == null || (!file.startsWith("http") && !new File(audio.getFile()).exists())) {
            //Sin link de escucha se piden los datos del audio con GetAudioInfoJob
            file = audio.getLink();
            if (TextUtils.isEmpty(file)) {
                mCurrentTrack = audio;

                GetAudioInfoJob audioInfoJob = new GetAudioInfoJob(mContext, mCurrentTrack.getId());
                GaltetroJobManager.getInstance(mContext).addJob(audioInfoJob);

                changeState(PlayerState.ERROR);
                return;
            }
        }

        //if no connection avoid play url and display layout
        if (file.startsWith("http") && !GaltetroUtils.isNetworkAvailable(mContext)) {
            // A remote source with no network posts NO_CONNECTION with the id of mCurrentTrack, or
            // 0 when none is loaded, and nothing plays.
            long audioId = 0;
            if (mCurrentTrack != null) {
                audioId = mCurrentTrack.getId();
            }

            PlayerStatus status = new PlayerStatus(audioId, PlayerState.NO_CONNECTION);
            EventBus.getDefault().post(status);
        } else {
            audio.getFile();

            // Kept for onBufferingUpdate, which checks the Wi-Fi rule again during streaming
            // unless playback was forced.
            isForcePlayback = forcePlayback;

            //if is play wi fi enabled
            if (!forcePlayback && file.startsWith("http") && !GaltetroUtils.isWifiOn(mContext) && GaltetroUtils.hasConnectivity(mContext)) {
                UserPreferences userPreferences = new UserPreferences(mContext);
                if (userPreferences.isListenWifi()) {
                    mCurrentTrack = audio;
                    changeState(PlayerState.LISTEN_WIFI);

                    return;
                }
            }

            file = GaltetroUtils.getListenLink(mContext, file);

            // With a cast session the item goes to the receiver, and the local MediaPlayer is not
            // used.
            if (isCastConnected()) {
                mCurrentTrack = audio;
                changeState(PlayerState.PREPARED);

                playAudioCast(audio);
            } else {
                tryToGetAudioFocus();

                MediaPlayer player = getMediaPlayer();
                // reset puts the player back in the idle state, which setDataSource requires
                // whatever the player was doing before.
                player.reset();
                changeState(PlayerState.INITIALIZED);
                try {
                    if (file.contains("http")) {
                        // Remote URLs are resolved to the final target of their redirects before
                        // they reach the player.
                        file = GaltetroUtils.retrieveRedirectUrl(file).first;
                    }

                    player.setDataSource(file);
                    mCurrentTrack = audio;

                    // Subscribes to DownloadChangedEvent, so a download of this track that
                    // finishes can switch playback to the local file.
                    if (!EventBus.getDefault().isRegistered(this)) {
                        EventBus.getDefault().register(this);
                    }

                    // prepareAsync returns at once and onPrepared is called when the source is
                    // ready; PREPARED is reported in the meantime.
                    player.prepareAsync();
                    changeState(PlayerState.PREPARED);

                } catch (Exception e) {
                    e.printStackTrace();
                    changeState(PlayerState.ERROR);

                    return;
                }

                // The Wi-Fi lock is held only while a remote source streams.
                if (file.startsWith("http")) {
                    adquireWifiLock();
                } else {
                    releaseWifiLock();
                }
            }
        }
    }

    /**
     * The position is saved after pausing, so the stored value matches the point where playback
     * stopped. Locally, pausing acts only when the state is PLAYING, but the listened marker is
     * stopped in every case.
     */
    @Override
    public void pause() {
        if (isCastConnected()) {
            changeState(PlayerState.PAUSE);
            pauseCast();
            savePlayingPosition();
        } else {
            MediaPlayer player = getMediaPlayer();
            if (mState == PlayerState.PLAYING) {
                try {
                    player.pause();
                    changeState(PlayerState.PAUSE);
                    releaseWifiLock();
                    savePlayingPosition();

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
        stopMarkAsListened();
    }

    /**
     * Restarts a paused local player and picks the Wi-Fi lock again from the current item's file.
     * With cast, the current playlist item is resumed on the receiver.
     */
    @Override
    public void resume() {
        Audio audio = PlayList.getInstance(mContext).getCurentAudio();
        if (isCastConnected()) {
            resumeAudioCast(audio);
        } else {
            tryToGetAudioFocus();

            MediaPlayer player = getMediaPlayer();
            if (mState == PlayerState.PAUSE) {
                try {
                    player.start();
                    startMarkAsListened();

                    changeState(PlayerState.PLAYING);

                    if (audio.getFile() != null) {
                        if (audio.getFile().startsWith("http")) {
                            adquireWifiLock();
                        } else {
                            releaseWifiLock();
                        }
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void stop() {

        if (isCastConnected()) {
            stopCast();
        } else {
            MediaPlayer player = getMediaPlayer();

            int currentPosition = player.getCurrentPosition();
            // Skips the save right after completion, because onCompletion has already saved that
            // position.
            if (currentPosition > 0 && mState != PlayerState.COMPLETED) {
                savePlayingPosition(mCurrentTrack);
            }

            try {
                player.stop();
                changeState(PlayerState.STOP);
                releaseWifiLock();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        stopMarkAsListened();
    }

    @Override
    public void stopLocal() {
        if (mState == PlayerState.PLAYING || mState == PlayerState.PAUSE) {
            try {
                MediaPlayer player = getMediaPlayer();
                player.stop();
                releaseWifiLock();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param msecs position in miliseconds
     */
    @Override
    public void seekTo(int msecs) {
        // A cast seek is always forwarded. A local seek is ignored unless 0 <= msecs < duration,
        // so a target exactly at the end is not applied.
        if (isCastConnected()) {
            seekCast(msecs);

            Audio audio = PlayList.getInstance(mContext).getCurentAudio();
            if (audio != null) {
                // Saves the requested position rather than the one the player reports, because
                // MediaPlayer seeks complete asynchronously.
                saveSeekPosition(audio, msecs);
                startMarkAsListened();
            }
        } else {
            MediaPlayer player = getMediaPlayer();

            if (msecs >= 0 && msecs < getAudioDuration()) {
                try {
                    player.seekTo(msecs);

                    Audio audio = PlayList.getInstance(mContext).getCurentAudio();
                    if (audio != null) {
                        saveSeekPosition(audio, msecs);
                        startMarkAsListened();
                    }

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Jumps back 10 seconds, clamped at 0. Example: at 7000 ms it seeks to 0, at 42000 ms it seeks
     * to 32000.
     */
    public void seekToPrevious() {
        int previousPosition = getCurrentPosition() - 10000 > 0 ? getCurrentPosition() - 10000 : 0;
        seekTo(previousPosition);
    }

    public void seekToNext() {
        // Jumps forward 30 seconds, clamped to the duration. Example: at 100000 ms of a 600000 ms
        // track it seeks to 130000; at 590000 ms the target clamps to 600000, which the local
        // seekTo does not apply because it is not below the duration.
        int nextPosition = getCurrentPosition() + 30000 < getAudioDuration() ? getCurrentPosition() + 30000 : getAudioDuration();
        // With a duration of 0 (nothing loaded locally) the target is 0 and no seek happens.
        if (nextPosition > 0) {
            seekTo(nextPosition);
        }
    }

    @Override
    public void changeSpeed(Action action) {
    }

    @Override
    public void next() {
        next(true);
    }

    /**
     * Saves the current item's position when asked, moves the playlist forward and posts NEXT on
     * the EventBus. This method does not call play itself.
     */
    public void next(boolean savePlayPosition) {
        if (savePlayPosition) {
            savePlayingPosition(PlayList.getInstance(mContext).getCurentAudio());
        }

        PlayList.getInstance(mContext).playNextAudio();
        EventBus.getDefault().post(Action.NEXT);
    }

    @Override
    public void previous() {
        // Within the first 5 seconds, and only if an earlier item exists, moves to that item;
        // otherwise the current item restarts from 0. Example: at 3000 ms with a previous item it
        // goes back, while at 12000 ms it seeks to 0.
        if (getCurrentPosition() < 5000 && PlayList.getInstance(mContext).hasPrevious()) {
            savePlayingPosition(PlayList.getInstance(mContext).getCurentAudio());

            PlayList.getInstance(mContext).playPreviousAudio();
            EventBus.getDefault().post(Action.PREVIOUS);

        } else {
            seekTo(0);
        }
    }

    /**
     * Get time in miliseconds
     *
     * @return position in miliseconds
     */
    @Override
    public int getCurrentPosition() {
        return isCastConnected() ? getCurrentCastPosition() : getCurrentPositionLocal();
    }

    /**
     * Asks the MediaPlayer only in PLAYING, PAUSE or STOP, and returns 0 in any other state, such
     * as during preparation or after an error.
     */
    public int getCurrentPositionLocal() {
        int currentPosition = 0;
        if (mState == PlayerState.PLAYING || mState == PlayerState.PAUSE || mState == PlayerState.STOP) {
            MediaPlayer player = getMediaPlayer();
            currentPosition = player.getCurrentPosition();
        }
        return currentPosition;
    }

    @Override
    public float getProgressPlayback() {
        float progress = 0;

        if (mState == PlayerState.PLAYING || mState == PlayerState.PAUSE || mState == PlayerState.STOP) {
            MediaPlayer player = getMediaPlayer();
            // Percent as a float; for example, 30000 of 120000 ms gives 25.0.
            progress = (float) player.getCurrentPosition() / player.getDuration() * 100;
        }

        return progress;
    }

    @Override
    public long getCurrentAudioId() {
        // Returns 0 when no track is loaded.
        long currentAudioId = 0;
        if (mCurrentTrack != null) {
            currentAudioId = mCurrentTrack.getId();
        }

        return currentAudioId;
    }

    /**
     * Get time in miliseconds
     *
     * @return duration in miliseconds
     */
    @Override
    public int getAudioDuration() {
        return isCastConnected() ? getCastDuration() : getAudioDurationLocal();
    }

    /**
     * Like getCurrentPositionLocal, this returns 0 outside PLAYING, PAUSE and STOP.
     */
    public int getAudioDurationLocal() {
        int duration = 0;
        if (mState == PlayerState.PLAYING || mState == PlayerState.PAUSE || mState == PlayerState.STOP) {
            MediaPlayer player = getMediaPlayer();
            duration = player.getDuration();
        }

        return duration;
    }

    @Override
    public PlayerState getState() {
        return mState;
    }

    @Override
    public IPlayer.Type getType() {
        return IPlayer.Type.AUDIO;
    }

    protected void onAudioChanged(Audio audio) {
        if (mCurrentTrack != null) {
            savePlayingPosition(mCurrentTrack);
        }

        showRemoteControls(audio, PlayList.getInstance(mContext).hasNext(), PlayList.getInstance(mContext).hasPrevious());
        showNotification(audio, true);
    }

    @Override
    public void changeState(PlayerState state) {
        // Gives up audio focus on STOP or COMPLETED. It then posts PlayerStatus with the loaded
        // track id, or 0 if none, and updates the remote control and notification buttons.
        if (state == PlayerState.STOP || state == PlayerState.COMPLETED)
            giveUpAudioFocus();

        mState = state;
        long audioId = 0;
        if (mCurrentTrack != null) {
            audioId = mCurrentTrack.getId();
        }

        // Cleared after the id was read, so the UNINITIALIZED status still names the track that
        // was unloaded.
        if (state == PlayerState.UNINITIALIZED) {
            mCurrentTrack = null;
        }
        PlayerStatus status = new PlayerStatus(audioId, state);
        EventBus.getDefault().post(status);

        changeRemoteControlState(state);
        changeNotificationPlaybackControls(state);
    }

    @Override
    public void savePlayingPosition() {
        // Uses the current playlist item, which may not be mCurrentTrack.
        Audio audio = PlayList.getInstance(mContext).getCurentAudio();
        if (audio != null) {
            savePlayingPosition(audio);
        }
    }

    /**
     * Progress is a whole-number percent from integer division. For example, 45000 of 180000 ms
     * gives 25, and 179000 of 180000 gives 99, which is stored as 100. The Audio object is updated
     * in memory and the job stores the values.
     */
    private void savePlayingPosition(Audio audio) {
        if (audio != null) {
            int progress = 0;
            if (getAudioDuration() > 0 && getCurrentPosition() > 0) {
                progress = getCurrentPosition() * 100 / getAudioDuration();
                if (progress == 99) progress = 100;//redondear el 99% a 100
            }
            audio.setPlayPosition(getCurrentPosition());
            audio.setPlayProgress(progress);

            SavePlayingPositionJob savePlayingPositionJob = new SavePlayingPositionJob(mContext, audio, getCurrentPosition(), progress);
            GaltetroJobManager.getInstance(mContext).addJob(savePlayingPositionJob);
        }
    }

    @Override
    public void savePlayingPositionLocal() {
        // Same calculation as savePlayingPosition, but always taken from the local MediaPlayer
        // even when a cast session is connected.
        Audio audio = PlayList.getInstance(mContext).getCurentAudio();
        if (audio != null) {
            int progress = 0;
            if (getAudioDurationLocal() > 0 && getCurrentPositionLocal() > 0) {
                progress = getCurrentPositionLocal() * 100 / getAudioDurationLocal();
                if (progress == 99) progress = 100;//redondear el 99% a 100
            }
            audio.setPlayPosition(getCurrentPositionLocal());
            audio.setPlayProgress(progress);

            SavePlayingPositionJob savePlayingPositionJob = new SavePlayingPositionJob(mContext, audio, getCurrentPositionLocal(), progress);
            GaltetroJobManager.getInstance(mContext).addJob(savePlayingPositionJob);
        }
    }

    /**
     * Stores a requested seek target. Unlike savePlayingPosition, it does not update the Audio
     * object and does not raise 99 to 100.
     */
    private void saveSeekPosition(Audio audio, int msecsPos) {
        int progress = 0;
        if (getAudioDuration() > 0 && msecsPos > 0) {
            progress = msecsPos * 100 / getAudioDuration();
        }

        SavePlayingPositionJob savePlayingPositionJob = new SavePlayingPositionJob(mContext, audio, msecsPos, progress);
        GaltetroJobManager.getInstance(mContext).addJob(savePlayingPositionJob);
    }

    @Override
    protected void buildNotification(Audio audio, boolean displayTicker) {
        boolean hasNext = PlayList.getInstance(mContext).hasNext();
        boolean hasPrevious = PlayList.getInstance(mContext).hasPrevious();

        // Passes whether next and previous items exist, and whether the image path does not start
        // with http.
        mNotification.buildNotification(audio.getTitle(), audio.getChanneltitle(), audio.getImage(), hasNext, hasPrevious,
                !audio.getImage().startsWith("http"), displayTicker, false);
    }

    @Override
    protected void loadRemoteControlImage(Audio audio) {
        // The image for the remote control is loaded by a queued job.
        RemoteControlImageJob job = new RemoteControlImageJob(mContext, mRemoteControlClientCompat,
                audio.getImage());
        GaltetroJobManager.getInstance(mContext).addJob(job);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        //report every 5%
        int percentRest = percent - previousPercent;
        // First update only sets the base. Rises below 5 are dropped, and a fall below the base
        // resets it. Example: with a base of 10, the values 12 and 14 are dropped, while 15 is
        // posted and becomes the new base.
        if (previousPercent == 0 || percentRest < 5) {
            if (previousPercent == 0 || percentRest < 0) previousPercent = percent;
        } else {
            previousPercent = percent;

            if (mCurrentTrack != null) {
                //if is play wi fi enabled we stop player
                if (!isForcePlayback && mCurrentTrack.getFile() != null && mCurrentTrack.getFile().startsWith("http") && !GaltetroUtils.isWifiOn(mContext)) {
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
                PlayerStatus streamStatus = new PlayerStatus(mCurrentTrack.getId(), PlayerState.BUFFERING, percent);
                EventBus.getDefault().post(streamStatus);
            }
        }
    }

    @Override
    public Audio getCurrentTrack() {
        return mCurrentTrack;
    }

    /**
     * EventBus calls this on the main thread; only a finished download of the loaded track
     * matters. When playing, the player is rebuilt and the item restarted from the download with
     * the same force flag. When paused, it is only stopped and released.
     */
    public void onEventMainThread(DownloadChangedEvent event) {
        if (event.audio == null || event.status != Audio.Status.DOWNLOADED || mCurrentTrack == null || !event.audio.getId().equals(mCurrentTrack.getId()))
            return;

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
