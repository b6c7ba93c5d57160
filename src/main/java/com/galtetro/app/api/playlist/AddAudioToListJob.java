/*
 * Adds one audio to a playlist on the server. When the server does not answer with Stat.ERROR, it
 * also records the new entry locally as an AudioPlaying row at the end of the playlist. The
 * request sends the playlist id, the audio id and the session as form fields, and the reply's id
 * becomes the local entry's id. Any stat other than ERROR counts as success, a missing one
 * included. A RetrofitError and a cancellation both go through handleError.
 */
package com.galtetro.app.api.playlist;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioPlaying;
import com.galtetro.app.model.AudioPlaylist;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class AddAudioToListJob extends GaltetroJob<AddAudioToListJob.Response> {



    public static class Response implements ServerResponse{
        long id;
        Stat stat;
        ResponseStatus status;
        /**
         * Not parsed from the server reply; runTask fills it in before notifying.
         */
        AudioPlaylist playList;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public Stat getStat() {
            return stat;
        }

        public void setStat(Stat stat) {
            this.stat = stat;
        }

        @Override
        public ResponseStatus getStatus() {
            return status;
        }

        @Override
        public void setStatus(ResponseStatus status) {
            this.status = status;
        }

        public AudioPlaylist getPlayList() {
            return playList;
        }

        public void setPlayList(AudioPlaylist playList) {
            this.playList = playList;
        }
    }

    interface Service{
        @FormUrlEncoded
        @POST("/?function=addAudioToList&format=json")
        public Response addAudioToList(@Field("list_fklist")long listId,
                                         @Field("list_fkaudio")long audioId,
                                         @Field("session") long session);
    }

    @Override
    public void onAdded() {

    }

    private AudioPlaylist mPlaylist;
    private Audio mAudio;

    public AddAudioToListJob(Context context, AudioPlaylist playlist, Audio audio) {
        super(context);
        mPlaylist = playlist;
        mAudio = audio;
    }

    @Override
    public Class getResponseType() {
        return Response.class;
    }

    @Override
    public void runTask(){
        try{
            Service  service = mAdapter.create(Service.class);
            Response response =
                    service.addAudioToList(mPlaylist.getId(), mAudio.getId(),
                            LoginManagerImpl.getInstance(mContext).getSessionId(mContext));
            if(response.getStat() != Stat.ERROR) {
                List<AudioPlaying> savedAudio = mPlaylist.audios();
                // The new entry goes after those already stored: a playlist holding 3 entries gets
                // the new audio at position 3, and an empty or null list gives position 0.
                int position = savedAudio != null ? savedAudio.size() : 0;
                AudioPlaying audioPlaying = new AudioPlaying(mAudio, position);
                // Using the server's id keeps the local row addressable by later requests, such as
                // DeletePlaylistAudioJob, which sends this id back to remove the entry.
                audioPlaying.setId(response.getId());
                audioPlaying.setPlaylist(mPlaylist);
                // The playlist is saved before the entry that refers to it, so the entry's link
                // points at a stored row.
                mPlaylist.save();
                audioPlaying.save();
            }
            // Listeners receive the same playlist instance that was passed in, including the saved
            // entry when the add succeeded. A server error reaches them as ERROR.
            response.setPlayList(mPlaylist);
            notifyListeners(response.getStat() != Stat.ERROR ? ResponseStatus.SUCCESS : ResponseStatus.ERROR, response, Response.class);
        }catch(RetrofitError e){
            e.printStackTrace();
            handleError(e, Response.class);
        }
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    @Override
    protected void onCancel() {
        handleError(Response.class);
    }
}
