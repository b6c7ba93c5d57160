/*
 * Links Cast session and remote-player callbacks to the app's local IPlayer. When the receiver
 * connects, local playback is stopped and restarted on the cast device. Disconnects and
 * suspensions stop the player. Metadata updates reconcile the remote item with the PlayList, and
 * status updates mirror the remote state into PlayerState, advance to the next item when one
 * finishes, and retry once after a cancel. The playCastManager overloads build a MediaInfo with
 * display metadata and Gson-serialized custom data, and playMedia loads it through
 * AudioCastManager. For radios, a 10-second watchdog stops the player and posts CHROMECAST_ERROR
 * unless a buffering status cancels it first.
 */
package com.galtetro.app.chomecast;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.images.WebImage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.galtetro.app.GaltetroApplication;
import com.galtetro.app.R;
import com.galtetro.app.downloader.AudioManager;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.Radio;
import com.galtetro.app.model.Track;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.player.Action;
import com.galtetro.app.player.IPlayer;
import com.galtetro.app.player.PlayerState;
import com.galtetro.app.player.RadioPlayer;
import com.galtetro.app.playlist.PlayList;
import com.galtetro.app.util.GaltetroUtils;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class GaltetroCastConsumer extends VideoCastConsumerImpl {
    /**
     * Delay for the radio watchdog in milliseconds, as used by postDelayed: 10000 ms is 10 s.
     */
    private static final int WAIT_TIME_ERROR = 10000;
    private IPlayer mPlayer;
    private Context mContext;
    private AudioCastManager mCastManager;
    private Handler mHandler = new Handler();
    /**
     * Watchdog posted when a radio is loaded and removed when the remote player reports buffering.
     */
    private Runnable mRunnable;

    /**
     * True once a canceled remote load has been retried; it is cleared when playback starts or
     * after a second cancel.
     */
    private boolean retryPlayback;


    /**
     * Replaces the player that every later callback and the watchdog act on.
     */
    public void setPlayer(IPlayer mPlayer) {
        this.mPlayer = mPlayer;
    }

    public GaltetroCastConsumer(Context context, IPlayer player) {
        this.mContext = context;
        mPlayer = player;
        // The cast manager is looked up once here and reused by every callback.
        mCastManager = GaltetroApplication.getCastManager(context);
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // Acts only if a player is set: it stops that player and posts CHROMECAST_ERROR on
                // the default EventBus.
                if (mPlayer != null) {
                    mPlayer.changeState(PlayerState.STOP);
                    EventBus.getDefault().post(Action.CHROMECAST_ERROR);
                }
            }
        };
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {
        if (mPlayer != null) {
            // Stop comes before release so the player is halted before its resources are freed.
            mPlayer.stop();
            mPlayer.release();
        }
    }

    @Override
    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
        if (mPlayer != null) {
            // The position is saved before local playback stops, so it is not lost when playback
            // moves to the cast device.
            mPlayer.savePlayingPositionLocal();
            mPlayer.stopLocal();
            // Playback is restarted only when the receiver app was newly launched; when an
            // existing session is joined, nothing is started here.
            if (wasLaunched) {
                if (mPlayer.getType() == IPlayer.Type.RADIO) {
                    mPlayer.play(true);
                } else {
                    // A radio always restarts, but an audio player restarts only if the playlist
                    // has a current audio.
                    if (PlayList.getInstance(mContext).getCurentAudio() != null) {
                        mPlayer.play(true);
                    }
                }
            }
        }
    }

    @Override
    public void onConnectivityRecovered() {
        // Recovery reuses the metadata reconciliation to resync the local player with what the
        // receiver is playing.
        onRemoteMediaPlayerMetadataUpdated();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    @Override
    public void onApplicationDisconnected(int errorCode) {
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    @Override
    public void onRemoteMediaPlayerMetadataUpdated() {
        try {
            // A null MediaInfo means the receiver has no item, which leads to the isNowPlaying
            // branch below.
            MediaInfo mediaInfo = mCastManager.getRemoteMediaInformation();
            boolean isNowPlaying = false;
            if (mediaInfo != null) {
                //si es null pongo el now playing del movil en el chromecast directamente
                JSONObject jsonObject = mediaInfo.getCustomData();
                if (jsonObject != null) {
                    Gson gson = new Gson();

                    //compruebo si es un audio o una radio
                    boolean isRadio = false;
                    try {
                        if (jsonObject.has("radio")) {
                            isRadio = jsonObject.getBoolean("radio");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //Compruebo si el audio o radio que está recibiendo es el mismo que se está reproduciendo o debo reproducir otro
                    Audio remoteAudio = null;
                    boolean isTheSame = false;
                    Audio audioCompare = null;
                    if (isRadio) {
                        remoteAudio = null;
                        // Radios are matched by their stream file URL, compared with
                        // TextUtils.equals.
                        Radio remoteRadio = gson.fromJson(jsonObject.toString(), Radio.class);
                        Radio radio = mPlayer.getCurrentTrack() instanceof Radio ? (Radio) mPlayer.getCurrentTrack() : null;
                        if (radio != null && remoteRadio != null && TextUtils.equals(radio.getFile(), remoteRadio.getFile())) {
                            isTheSame = true;
                        }
                        // Builds an Audio view of the local radio so the notification can be
                        // refreshed with the same type used for audios.
                        if (radio != null) {
                            audioCompare = new Audio();
                            audioCompare.setFile(radio.getFile());
                            audioCompare.setTitle(radio.getName());
                            audioCompare.setThumbnail(radio.getImage());
                            audioCompare.setImage(radio.getImage());
                            audioCompare.setChanneltitle(radio.getSubcategory());
                            audioCompare.setDescription("");
                        }
                    } else {
                        remoteAudio = gson.fromJson(jsonObject.toString(), Audio.class);
                        audioCompare = PlayList.getInstance(mContext).getCurentAudio();
                        // Audios are matched by id only.
                        if (audioCompare != null && remoteAudio != null && audioCompare.getId() == remoteAudio.getId()) {
                            isTheSame = true;
                        }
                    }

                    // For a different remote audio, the playlist position decides the path: if it
                    // is found, local playback stops and the notification shows it; if not (index
                    // -1), it is also queued. For example, a remote id of 42 that is missing from
                    // the playlist is queued. A radio keeps index -1, so a different remote radio
                    // only stops local playback.
                    if (!isTheSame) {
                        int index = -1;
                        if (!isRadio) {
                            index = PlayList.getInstance(mContext).getAudioPosition(remoteAudio.getId());
                            if (index > -1) {
                                mPlayer.stopLocal();
                                mPlayer.showOrRefreshNotification(remoteAudio);
                            }
                        }
                        if (index == -1) {
                            mPlayer.stopLocal();
                            //si es un audio lo añado a la lista de reproducción
                            if (!isRadio) {
                                PlayList.getInstance(mContext).queueAudio(remoteAudio);
                                //actualizo la notificacion con el nuevo audio
                                mPlayer.showOrRefreshNotification(remoteAudio);
                            }
                        }
                    } else {
                        //actualizo la notificacion con el nowplaying - y el botón
                        mPlayer.showOrRefreshNotification(audioCompare);
                        //actualizo el estado
                        onRemoteMediaPlayerStatusUpdated();
                    }
                }
            } else {
                // With no remote media, local playback is stopped and the local state is synced
                // from the remote status.
                isNowPlaying = true;
            }

            if (isNowPlaying && mPlayer != null) {
                mPlayer.stopLocal();
                onRemoteMediaPlayerStatusUpdated();
            }

        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRemoteMediaPlayerStatusUpdated() {
        //cuando se actualiza el estado del reproductor remoto...
        int state = mCastManager.getPlaybackStatus();
        //si la reproducción está activa - cambio el estado del reproductor local para que aparezca el icono de reproducción
        if (state == MediaStatus.PLAYER_STATE_PLAYING) {
            mPlayer.changeState(PlayerState.PLAYING);
            retryPlayback = false;
        } else if (state == MediaStatus.PLAYER_STATE_PAUSED) {
            //si el reproductor está en pausa
            mPlayer.changeState(PlayerState.PAUSE);
            // Pausing saves the position so a later load can resume from it.
            mPlayer.savePlayingPosition();
        } else if (state == MediaStatus.PLAYER_STATE_IDLE) {
            //si el reproductor está inactivo - compruebo la razón (si ha acabado el audio)
            int idleReason = mCastManager.getIdleReason();
            if (idleReason == MediaStatus.IDLE_REASON_FINISHED) {
                //si el audio ha acabado paso al siguiente
                mPlayer.changeState(PlayerState.PAUSE);
                // The finished audio is captured before next() so that this audio, and not the new
                // current one, is saved and possibly deleted.
                Audio audio = PlayList.getInstance(mContext).getCurentAudio();
                if (audio != null) {
                    mPlayer.savePlayingPosition();
                }
                mPlayer.next();
                //borro descarga si procede
                if (UserPreferences.isDeleteAfterListen(mContext)) {
                    PlayList.getInstance(mContext).removeAudio(audio);
                    AudioManager.deleteDownload(mContext, audio);
                }
            } else if (idleReason == MediaStatus.IDLE_REASON_ERROR) {
                //libero los recursos de reproducción y dejo el reproductor en pausa
                mPlayer.releaseWifiLock();
                mPlayer.dismissNotification();
                mPlayer.giveUpAudioFocus();
                mPlayer.changeState(PlayerState.PAUSE);
            } else if (idleReason == MediaStatus.IDLE_REASON_CANCELED) {
                //reintento la reproducción una sola vez
                if (retryPlayback) {
                    mPlayer.changeState(PlayerState.STOP);
                    retryPlayback = false;

                } else {
                    mPlayer.changeState(PlayerState.PREPARED);
                    playCastManager(mPlayer.getCurrentTrack());
                    retryPlayback = true;
                }
            }
        } else if (state == MediaStatus.PLAYER_STATE_BUFFERING) {
            //si está cargando muestro el estado de carga y cancelo el control de tiempo
            mPlayer.changeState(PlayerState.PREPARED);
            // Reaching buffering means the radio load got through within the wait time, so the
            // error watchdog is cancelled.
            mHandler.removeCallbacks(mRunnable);
        }
    }

    @Override
    public void onFailed(int resourceId, int statusCode) {
    }

    /**
     * reproduce en el chromecast un audio o una radio
     *
     * @return si ha podido o no reproducirse
     */
    public boolean playCastManager(Track track) {
        if (track instanceof Audio) {
            Audio mAudio = (Audio) track;
            return playCastManager(mAudio);
        } else {
            Radio mRadio = (Radio) track;
            return playCastManager(mRadio);
        }
    }

    public boolean isPlayingRadio() {
        return mPlayer != null && mPlayer instanceof RadioPlayer;
    }

    public boolean playCastManager(Audio audio) {
        //tipo de contenido
        String ext = MimeTypeMap.getFileExtensionFromUrl(GaltetroUtils.getListenLink(mContext, audio.getLink()));
        String rest = "audio/";
        if (!TextUtils.isEmpty(ext)) {
            rest += ext;
        } else {
            rest += "mp3";
        }

        //metadatos
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, audio.getTitle());
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, audio.getChanneltitle());
        movieMetadata.putString(MediaMetadata.KEY_ARTIST, audio.getPodcasttitle());
        movieMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, audio.getChanneltitle());
        WebImage image = new WebImage(Uri.parse(audio.getImage()));
        movieMetadata.addImage(image);

        //custom data
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Audio.class, new Audio())
                .create();

        JSONObject customData = null;
        // The description is cleared on the passed audio itself before serialization, so the
        // custom data carries no description.
        audio.setDescription(null);
        try {
            customData = new JSONObject(gson.toJson(audio));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The content id sent to the receiver is the audio's link.
        MediaInfo.Builder builder = new MediaInfo.Builder(audio.getLink())
                .setContentType(rest)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(movieMetadata);
        if (customData != null)
            builder.setCustomData(customData);
        MediaInfo build = builder.build();

        // Despite its name, this holds the start position. With a play position of 30000 and a
        // durationvalue of 600, the check 30010 < 600000 holds, so playback resumes at 30000. With
        // a position of 0, or one within 10 of the end, it starts from 0.
        int duration = 0;
        if (audio != null && audio.getPlayPosition() > 0 && audio.getPlayPosition() + 10 < audio.getDurationvalue() * 1000L) {
            duration = audio.getPlayPosition();
        }
        // The custom data goes along as well, so the metadata callback can rebuild the Audio from
        // the receiver.
        return playMedia(build, duration, customData);
    }

    public boolean playCastManager(Radio radio) {
        //tipo de contenido
        String ext = MimeTypeMap.getFileExtensionFromUrl(radio.getFile());
        String rest = "audio/";
        if (!TextUtils.isEmpty(ext)) {
            rest += ext;
        } else {
            rest += "mp3";
        }

        //metadatos
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, radio.getName());
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, radio.getSubcategory());
        movieMetadata.putString(MediaMetadata.KEY_ARTIST, radio.getSubcategory());
        movieMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, mContext.getString(R.string.radio_radio_online));
        WebImage image = new WebImage(Uri.parse(radio.getImage()));
        movieMetadata.addImage(image);

        //custom data
        JSONObject customData = null;
        try {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Radio.class, new Radio())
                    .create();
            customData = new JSONObject(gson.toJson(radio));
            // The radio flag is what makes onRemoteMediaPlayerMetadataUpdated parse the custom
            // data as a Radio rather than an Audio.
            customData.put("radio", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //lanzo un runnable que me controle el tiempo
        mHandler.postDelayed(mRunnable, WAIT_TIME_ERROR);

        MediaInfo.Builder builder = new MediaInfo.Builder(radio.getFile())
                .setContentType(rest)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(movieMetadata);
        if (customData != null)
            builder.setCustomData(customData);
        MediaInfo build = builder.build();

        // Radios always start from position 0, which selects the plain autoplay load.
        return playMedia(build, 0, customData);
    }

    private boolean playMedia(MediaInfo build, int duration, JSONObject customData) {
        boolean status = true;
        try {
            // A position of 0 loads with autoplay only; any other value also passes the start
            // position and custom data.
            if (duration == 0) {
                mCastManager.loadMedia(build, true);
            } else {
                mCastManager.loadMedia(build, true, duration, customData);
            }
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
            // Each cast exception returns false without touching the player state.
            return false;
        } catch (NoConnectionException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        if (mPlayer != null) {
            // The state is set to PLAYING as soon as the load request goes out, and later status
            // callbacks correct it if needed.
            mPlayer.changeState(PlayerState.PLAYING);
        }
        // Reached only after a successful load call, so the result here is always true.
        return status;
    }
}
