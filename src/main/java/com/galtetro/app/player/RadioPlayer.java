/*
 * Streams radio stations through a TrackPlayer base. execute maps each Action to play, pause,
 * resume, stop or release. play resolves M3U addresses asynchronously through the M3uParser
 * callback and honours the Wi-Fi-only listening preference unless forced. It then either hands the
 * station to a connected cast session or prepares a local MediaPlayer asynchronously, which starts
 * in onPrepared. Every state change passes through changeState, which posts a RadioStatus on
 * EventBus and updates the remote control and the notification.
 */
package com.galtetro.app.player;

import android.app.Service;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.PowerManager;

import com.crashlytics.android.Crashlytics;
import com.galtetro.app.R;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.model.Radio;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.player.remote.RemoteControlImageJob;
import com.galtetro.app.playlist.PlayList;
import com.galtetro.app.service.PlayerService;
import com.galtetro.app.util.GaltetroUtils;
import com.galtetro.app.util.Log;
import com.galtetro.app.util.M3uParser;

import de.greenrobot.event.EventBus;

public class RadioPlayer extends TrackPlayer<Radio> implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, M3uParser.Callback {

	private MediaPlayer mPlayer;
	private PlayerState mState;
	
	/**
	 * The last dispatched action, kept so that onM3uParse can repeat a forced play once the
	 * playlist address is resolved.
	 */
	private Action mAction;
	
	
	public RadioPlayer(Context c, Service service) {
		super(c, service);
	}

	
	@Override
	public void execute(Action action, Object... params) {
		
		Log.d("radioplayer action: "+ action.name());
		
			mAction = action;
			switch (action) {
				case PLAY:
					// Resume happens only from PAUSE, and only when no radio is given or the given
					// one has the current id; any other case starts a fresh play.
					Radio radio = (Radio) params[0];
					if (mState == PlayerState.PAUSE
							&& (radio == null || radio.getId() == getCurrentAudioId())) {
			    		resume();
			    	} else {
                        play(radio, false);
			    	}
					break;
				
				// PLAYING leads to a full stop, not a pause, and any state other than PAUSE or
				// PLAYING starts playback of the given radio.
				case PLAY_PAUSE:
				    Radio radio2 = (Radio) params[0];
                    if (mState == PlayerState.PAUSE) {
                        resume();
                    } else if (mState == PlayerState.PLAYING) {
                        stop();
                    } else {
                        play(radio2, false);
                    }
                    break;
				    
				// The current stream is stopped before the forced play, which skips the Wi-Fi-only
				// check.
				case FORCE_PLAY:
					Radio forceRadio = (Radio) params[0];
					stop();
                    play(forceRadio, true);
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
				// Releases every player resource before stopping the hosting service.
				case CLOSE:
					release();
					PlayerService.stopService(mContext);
					break;
			}
	}
	
	/**
	 * Creates the player lazily. If the MediaPlayer constructor throws UnsatisfiedLinkError,
	 * mPlayer stays null, so callers check the result for null.
	 */
	protected MediaPlayer getMediaPlayer() {
		if (mPlayer == null) {
			initMediaPlayer();
			synchronized (RadioPlayer.class) {
				if (mPlayer != null) mPlayer.reset();
			}
		}
		return mPlayer;
	}
	
	protected void initMediaPlayer() {

        try {
            mPlayer = new MediaPlayer();
            mPlayer.setOnBufferingUpdateListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnPreparedListener(this);

            // A partial wake lock keeps the CPU running while the screen is off, so the stream
            // continues in the background.
            mPlayer.setWakeMode(mContext.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            changeState(PlayerState.INITIALIZED);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }
	
	public void release() {
		super.release();
		stopWifiTimers();
		unregisterRemoteControl();
		MediaPlayer player = getMediaPlayer();
		if (player != null) {
            try {
                // stop throws IllegalStateException if the player never reached a started or
                // prepared state; catching it lets the release continue.
                player.stop();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
			player.release();
		}
		synchronized (RadioPlayer.class) {
			mPlayer = null;
		}
		// UNINITIALIZED makes changeState clear mCurrentTrack after reporting the old id.
		changeState(PlayerState.UNINITIALIZED);

		releaseWifiLock();
		
		dismissNotification();
	}
	
	public void play(Radio radio, boolean forcePlayback) {
	    super.play(radio, forcePlayback);
	    // Fall back to the current radio when none is given
	    if (radio == null) {
            radio = mCurrentTrack;
	    }
		if (radio != null) {
			Log.d("Play radio: " + radio.getFile());
			// For an M3U address the radio is stored as current so that onM3uParse can overwrite
			// its file with the resolved stream URL and call play again; nothing plays until that
			// callback arrives.
			if (M3uParser.isM3u(radio.getFile())) {
			    mCurrentTrack = radio;
				M3uParser m3uParser = new M3uParser();
				m3uParser.parse(radio.getFile(), this);
			} else {

			    // Remote controls and the notification are shown before the connectivity checks,
			    // so they appear even when playback is then blocked.
			    onRadioChanged(radio);
			    
				String url = radio.getFile();
				url = url.trim();
				
				isForcePlayback = forcePlayback;
				
				// The Wi-Fi-only rule applies only to unforced plays of URLs starting with http.
				// Example: on mobile data with the preference on, the state becomes LISTEN_WIFI
				// and nothing plays. With no connectivity at all, the check is skipped and
				// playback is attempted.
				if (!forcePlayback && url.startsWith("http")) {
					
					if (!GaltetroUtils.isWifiOn(mContext) && GaltetroUtils.hasConnectivity(mContext)) {
						UserPreferences mUserPrefs = new UserPreferences(mContext);
						if (mUserPrefs.isListenWifi()) {
                            mCurrentTrack = radio;
							changeState(PlayerState.LISTEN_WIFI);
							return;
						}
					}
				}


				// A connected cast session takes the station unless its address is rtmp, in which
				// case CHROMECAST_ERROR is posted and the state becomes STOP.
				if (isCastConnected() && isChromecastCompatible(radio)) {
                    mCurrentTrack = radio;
                    changeState(PlayerState.PREPARED);
                    playRadioCast(radio);

                } else

                if (isCastConnected() && !isChromecastCompatible(radio)) {
                    EventBus.getDefault().post(Action.CHROMECAST_ERROR);
                    changeState(PlayerState.STOP);
                }

				else {

                    MediaPlayer player = getMediaPlayer();

                    if (player != null) {

                        // setDataSource is valid only in MediaPlayer's idle state, so the player
                        // is reset first, whatever it was doing before.
                        player.reset();
                        changeState(PlayerState.INITIALIZED);

                        try {
                            player.setDataSource(url);
                            mCurrentTrack = radio;
                            // prepareAsync returns at once; PREPARED here means preparation has
                            // been requested, and the actual start happens in onPrepared.
                            player.prepareAsync();
                            changeState(PlayerState.PREPARED);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A bad data source ends in ERROR and returns before the Wi-Fi lock is
                            // taken.
                            changeState(PlayerState.ERROR);
                            return;
                        }

                        adquireWifiLock();
                    }
                }
			}
        }
	}

    public boolean isChromecastCompatible(Radio track) {
        return !track.getFile().contains("rtmp://");
    }

    @Override
    public void play(boolean isForcePlayback) {
        play(mCurrentTrack, isForcePlayback);
    }
	
	public void pause() {

        // On cast, pause is sent regardless of the local state; locally, it acts only while
        // PLAYING and releases the Wi-Fi lock.
        if (isCastConnected()) {
            pauseCast();
        } else if (mState == PlayerState.PLAYING) {

            MediaPlayer player = getMediaPlayer();
            if (player != null) {
                try {
                    player.pause();
                    changeState(PlayerState.PAUSE);
                    releaseWifiLock();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
	}
	
	public void resume() {

        // Mirrors pause: cast sessions resume the current track, and the local player restarts
        // only from PAUSE and takes the Wi-Fi lock again.
        if (isCastConnected()) {
            resumeRadioCast(mCurrentTrack);
        } else if (mState == PlayerState.PAUSE) {

            MediaPlayer player = getMediaPlayer();
            if (player != null) {
                try {
                    player.start();
                    changeState(PlayerState.PLAYING);
                    adquireWifiLock();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
	}
	
	public void stop() {

        // When casting, the session is paused but STOP is reported. Locally, stop acts only from
        // PLAYING or PAUSE; a stopped MediaPlayer must be reset and prepared again, which play
        // does.
        if (isCastConnected()) {
            pauseCast();
            changeState(PlayerState.STOP);
        } else if (mState == PlayerState.PLAYING || mState == PlayerState.PAUSE) {

            MediaPlayer player = getMediaPlayer();
            if (player != null) {
                try {
                    player.stop();
                    changeState(PlayerState.STOP);
                    releaseWifiLock();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
	}

	@Override
	public void stopLocal() {
		if (mState == PlayerState.PLAYING || mState == PlayerState.PAUSE) {

            MediaPlayer player = getMediaPlayer();
            if (player != null) {
                try {
                    player.stop();
                    releaseWifiLock();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
	}

	/**
	 * Seeking, next, previous, position, duration and the saved-position hooks do nothing or
	 * return 0 for radio.
	 */
	@Override
	public void seekTo(int mMsec) {

	}

	@Override
	public void next() {

	}

	@Override
	public void previous() {

	}

	@Override
	public int getCurrentPosition() {
		return 0;
	}

	@Override
	public float getProgressPlayback() {
		return 0;
	}

	@Override
	public int getAudioDuration() {
		return 0;
	}

	@Override
	public long getCurrentAudioId() {
		// Returns 0 when no radio is current; the PLAY branch of execute compares against this id.
		return mCurrentTrack != null ? mCurrentTrack.getId() : 0;
	}

	@Override
	public PlayerState getState() {
		return mState;
	}


    @Override
    public Type getType() {
        return Type.RADIO;
    }


	@Override
	public void savePlayingPosition() {
	
	}

	
	@Override
	public void savePlayingPositionLocal() {
		
	}

	@Override
	public void changeState(PlayerState state) {
		// Audio focus is given up on STOP and COMPLETED only.
		if (state == PlayerState.STOP || state == PlayerState.COMPLETED) {

			giveUpAudioFocus();
		}
		mState = state;
		// The id is read before UNINITIALIZED clears the track, so the final status still names
		// the radio that was playing.
		long audioId = mCurrentTrack != null ? mCurrentTrack.getId() : 0;
		
		if (state == PlayerState.UNINITIALIZED) {
			mCurrentTrack = null;
		}
		
		RadioStatus radioStatus = new RadioStatus(audioId, state);
		EventBus.getDefault().post(radioStatus);
		
		changeRemoteControlState(state);
		
		changeNotificationPlaybackControls(state);
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		
		changeState(PlayerState.COMPLETED);
		MediaPlayer player = getMediaPlayer();
		player.stop();
		releaseWifiLock();
		
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		
		changeState(PlayerState.ERROR);
		releaseWifiLock();
		MediaPlayer player = getMediaPlayer();
		if (player != null) {
			
			// An unknown error tears everything down through release, which ends in UNINITIALIZED
			// and dismisses the notification. An I/O error only replaces the MediaPlayer with a
			// fresh one, which initMediaPlayer reports as INITIALIZED.
			if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {

		        try {
                    if (player.isPlaying()) player.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
		        player.reset();
		        release();
		        
		    } else if (what == MediaPlayer.MEDIA_ERROR_IO) {
		    	player.release();
				synchronized (RadioPlayer.class) {
					mPlayer = null;
				}
				initMediaPlayer();
			}
		}
		// Returning true marks the error as handled, so MediaPlayer does not then call
		// onCompletion.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		
		try {
            player.start();
            changeState(PlayerState.PLAYING);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            changeState(PlayerState.ERROR);
        }
	}
	
	/**
	 * The previous and next controls reflect whether the shared PlayList has neighbours.
	 */
	protected void onRadioChanged(Radio radio) {
	    
        showRemoteControls(radio, PlayList.getInstance(mContext).hasNext(), PlayList.getInstance(mContext).hasPrevious());
	    
	    showNotification(radio, true);
	}
	
	@Override
	public void onParserFailure() {
		
		changeState(PlayerState.ERROR);
	}
	@Override
	public void onM3uParse(String radioUrl) {
		
		if (mCurrentTrack != null) {
			mCurrentTrack.setFile(radioUrl);

			if (mAction != null && mAction == Action.FORCE_PLAY) {
				play(mCurrentTrack, true);
			} else {
				play(mCurrentTrack, false);
			}
		}
	}

	@Override
	protected void buildNotification(Radio radio, boolean showTicker) {
	    if (radio.getImage() != null) {
	        mNotification.buildNotification(radio.getTitle(),
	                                        null,
	                                        radio.getImage(), 
	                                        false,
	                                        false,
	                                        false,
	                                        showTicker,
	                                        true);
        } else {
            mNotification.buildNotification(radio.getTitle(),
                                            null,
                                            R.drawable.ic_launcher,
                                            false,
                                            false,
                                            false,
                                            showTicker,
                                            true);
        }
	}

    @Override
    protected void loadRemoteControlImage(Radio radio) {
        RemoteControlImageJob job;
        if (radio.getImage() != null) {
            job = new RemoteControlImageJob(mContext, mRemoteControlClientCompat, radio.getImage());
        } else {
            job = new RemoteControlImageJob(mContext, mRemoteControlClientCompat, radio.getDefaultIconRes());
        }
        GaltetroJobManager.getInstance(mContext).addJob(job);
    }

    @Override
    public Radio getCurrentTrack() {
        return mCurrentTrack;
    }
}
