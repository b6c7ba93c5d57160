/*
 * Common contract for the players, generic over the track type. It covers playback commands,
 * position and duration in milliseconds, state changes, saving the position, and access to the
 * notification and remote control.
 */
package com.galtetro.app.player;

import com.galtetro.app.model.Track;
import com.galtetro.app.player.remote.RemoteControlClientCompat;

public interface IPlayer<T extends Track> {

    /**
     * Tells callers which kind of player they hold; AudioPlayer reports AUDIO.
     */
    enum Type {AUDIO, RADIO, UNKNOWN}

    void release();

    void execute(Action action, Object... params);

    void play(boolean forcePlay);

    void play(T track, boolean forcePlayback);

    void pause();

    void resume();

    void stop();

    void stopLocal();

    void seekTo(int msec);

    void next();

    void previous();

    int getCurrentPosition();

    long getCurrentAudioId();

    int getAudioDuration();

    void changeState(PlayerState state);

    PlayerState getState();

    Type getType();

    void savePlayingPosition();

    void savePlayingPositionLocal();

    T getCurrentTrack();

    float getProgressPlayback();

    RemoteControlClientCompat getRemoteControlClient();

    void showOrRefreshNotification(T audio);

    void dismissNotification();

    float getCurrentSpeed();

    void giveUpAudioFocus();

    void releaseWifiLock();

}
