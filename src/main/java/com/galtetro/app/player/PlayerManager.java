/*
 * Process-wide singleton that gives the UI one entry point to playback. Transport commands are
 * forwarded as Actions to PlayerService's static executeAudioAction or executeRadioAction, using
 * the context captured when the instance was first created. Status queries are read back through
 * PlayerService's static getters. Calls that start a track also update the PlayList and, when a
 * PlayerContainer has been attached through setPlayerContainer, tell it which audio or radio is
 * now playing; the container is optional and every use of it is null-checked.
 */
package com.galtetro.app.player;

import android.content.Context;

import com.galtetro.app.model.Audio;
import com.galtetro.app.model.Radio;
import com.galtetro.app.model.Track;
import com.galtetro.app.playlist.PlayList;
import com.galtetro.app.service.PlayerService;
import com.galtetro.app.util.Log;

import java.util.List;

public class PlayerManager {

	/**
	 * Volatile so the double-checked locking in initializeInstance never hands out a partly
	 * constructed instance to another thread.
	 */
	private static volatile PlayerManager sInstance = null;
	private Context mContext;
	private PlayerContainer mPlayerContainer;
	
	private PlayerManager(Context context) {
		mContext = context;
	}
	
    /**
     * Only the first call creates the instance; later calls keep the original context.
     */
    public static void initializeInstance(Context context) {
        if (sInstance == null) {
            synchronized (PlayerManager.class) {
                if (sInstance == null) sInstance = new PlayerManager(context);
            }
        }
    }

    /**
     * The context argument matters only if no instance exists yet; otherwise the existing
     * singleton is returned unchanged.
     */
    public static PlayerManager getInstance(Context context) {
    	if (sInstance == null) initializeInstance(context);
    	
        return sInstance;
    }
    
    public PlayerContainer getPlayerContainer() {
    	return mPlayerContainer;
    }
    
    /**
     * Passing null detaches the container, after which play calls only reach the PlayList and
     * PlayerService.
     */
    public void setPlayerContainer(PlayerContainer playerContainer) {
    	Log.d("SET PLAYER CONTAINER: "+ (playerContainer != null));
    	mPlayerContainer = playerContainer;
    }
    
    public void playAudio(Context context, Audio audio) {
    	Track currentTrack = getCurrentTrack();
    	// If the requested audio is already the service's current track, the PlayList is left
    	// untouched and only the container is told. Otherwise the PlayList switches to it first.
    	// Ids are compared with equals, not ==.
    	if (currentTrack != null && currentTrack instanceof Audio && ((Audio) currentTrack).getId().equals(audio.getId())) {
    		if (mPlayerContainer != null) mPlayerContainer.playAudio(audio.getId());
    	} else {
	        PlayList.getInstance(context).playAudio(audio);
	    	if (mPlayerContainer != null) mPlayerContainer.playAudio(audio.getId());
    	}
    }
    
    public void queueAudios(Context context, List<Audio> audios, boolean autoPlay) {
        PlayList.getInstance(context).addAudios(audios, autoPlay);
        // After the add, the container is synced to whatever audio the PlayList now reports as
        // current; nothing is sent if it reports none.
        if (mPlayerContainer != null) {
        	Audio currentAudio = PlayList.getInstance(context).getCurentAudio();
        	if (currentAudio != null) mPlayerContainer.playAudio(currentAudio.getId());
        }
    }
    public void queueAudio(Context context, Audio audio) {
        int numAudios = PlayList.getInstance(context).getNumAudios();
        
        // With an empty playlist, queueing behaves like playAudio and starts the audio at once;
        // otherwise it is only handed to PlayList.queueAudio.
        if (numAudios == 0) {
        	playAudio(context, audio);
        } else {
        	PlayList.getInstance(context).queueAudio(audio);
        }
    }
    
    public void togglePlayPause() {
        PlayerService.executeAudioAction(mContext, Action.PLAY_PAUSE);
    }
    public void togglePlayPauseRadio(Radio radio) {
        PlayerService.executeRadioAction(mContext, Action.PLAY_PAUSE, radio);
    }

    public void pause() {
        PlayerService.executeAudioAction(mContext, Action.PAUSE);
    }
    
    /**
     * The caller passes the speed Action itself, so this method does not check which speed is
     * chosen.
     */
    public void changeSpeed(Action action) {
        PlayerService.executeAudioAction(mContext, action);
    }
    public float getCurrentSpeed() {
        return PlayerService.getCurrentSpeed();
    }
    
    /**
     * The offset in milliseconds travels as the extra action parameter.
     */
    public void seekTo(int msec) {
        PlayerService.executeAudioAction(mContext, Action.SEEKTO, msec);
    }
    public void seekToNext() {
        PlayerService.executeAudioAction(mContext, Action.SEEK_NEXT);
    }
    public void seekToPrevious() {
        PlayerService.executeAudioAction(mContext, Action.SEEK_PREV);
    }
    
    /**
     * The delay in milliseconds is passed as the action parameter; sleepRadio does the same for
     * the radio player.
     */
    public void sleep(int msecs) {
        PlayerService.executeAudioAction(mContext, Action.SLEEP, msecs);
    }
    public void sleepRadio(int msecs) {
        PlayerService.executeRadioAction(mContext, Action.SLEEP, msecs);
    }

    public void next() {
        PlayerService.executeAudioAction(mContext, Action.NEXT);
    }
    
    public void previous() {
        PlayerService.executeAudioAction(mContext, Action.PREVIOUS);
    }
    
    public void togglePlayPause(Radio radio) {
        PlayerService.executeRadioAction(mContext, Action.PLAY_PAUSE, radio);
    }
    
    /**
     * Follows the switching branch of playAudio, but passes true to PlayList.playAudio and skips
     * the already-current check.
     */
    public void forceAudioPlayback(Context context, Audio audio) {
        PlayList.getInstance(context).playAudio(audio, true);
        if (mPlayerContainer != null) mPlayerContainer.playAudio(audio.getId());
    }
    
    /**
     * Like play(Radio), but plays on mobile data even when the user listens on Wi-Fi only.
     */
    public void forceRadioPlayback(Radio radio) {
        PlayerService.executeRadioAction(mContext, Action.FORCE_PLAY, radio);
    	if (mPlayerContainer != null) mPlayerContainer.playRadio(radio);
    }
    
    public void play(Radio radio) {
        PlayerService.executeRadioAction(mContext, Action.PLAY, radio);
        if (mPlayerContainer != null) mPlayerContainer.playRadio(radio);
    }
    
    /**
     * Pause and stop do not touch the container; only the play paths notify it.
     */
    public void pause(Radio radio) {
        PlayerService.executeRadioAction(mContext, Action.PAUSE, radio);
    }
    public void stop(Radio radio) {
        PlayerService.executeRadioAction(mContext, Action.STOP, radio);
    }
    
    public void stop() {
        PlayerService.executeAudioAction(mContext, Action.STOP);
    }
    
    /**
     * The queries from here down read straight from PlayerService's static methods and do not use
     * mContext.
     */
    public int getPlaybackProgress(long audioId) {
        return PlayerService.getPlaybackProgress(audioId);
    }
    
    public int getAudioDuration(long audioId) {
        return PlayerService.getAudioDuration(audioId);
    }
    
    public PlayerState getPlayerState() {
        return PlayerService.getPlayerState();
    }
    
    public RadioStatus getRadioStatus() {
        return PlayerService.getRadioStatus();
    }
    
    public boolean isSpeedChangeAvailable() {
        return PlayerService.isSpeedChangeAvailable();
    }
    
    public boolean isPlayingRadio() {
        return PlayerService.isPlayingRadio();
    }
    
    public Track getCurrentTrack() {
        return PlayerService.getCurrentTrack();
    }
}
