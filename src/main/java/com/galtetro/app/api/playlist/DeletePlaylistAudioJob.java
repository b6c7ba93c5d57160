/*
 * Removes an audio from a playlist, first on the server and then locally. runTask finds the stored
 * AudioPlaying row for the audio and sends that row's id with the session. It deletes the row only
 * when the server does not answer with Stat.ERROR. If no row exists, no request is made and
 * listeners get ERROR with an empty Response.
 */
package com.galtetro.app.api.playlist;

import android.content.Context;

import com.activeandroid.query.Select;
import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioPlaying;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class DeletePlaylistAudioJob extends GaltetroJob<DeletePlaylistAudioJob.Response> {



    public static class Response implements ServerResponse{
        Stat stat;
        ResponseStatus status;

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
    }

    interface Service{
        @FormUrlEncoded
        @POST("/?function=removeAudioFromList&format=json")
        public Response removeAudioFromList(@Field("session")long session, @Field("list_audio_id")long audioEnlistId);
    }

    @Override
    public void onAdded() {
    }

    private Audio mAudio;

    public DeletePlaylistAudioJob(Context context, Audio audio) {
        super(context);
        mAudio = audio;
    }

    @Override
    public Class getResponseType() {
        return Response.class;
    }

    @Override
    public void runTask(){
        try{

            // The filter uses only the audio column, so executeSingle returns one stored entry for
            // this audio, whichever playlist holds it.
            AudioPlaying audioPlaying = new Select()
                    .from(AudioPlaying.class)
                    .where("audio=?", mAudio.getId())
                    .executeSingle();
            if (audioPlaying != null){
                Service  service = mAdapter.create(Service.class);
                Response response = service.removeAudioFromList(LoginManagerImpl.getInstance(mContext).getSessionId(mContext),
                        audioPlaying.getId());
                if (response.getStat() != Stat.ERROR){
                    audioPlaying.delete();
                    notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
                }else{
                    notifyListeners(ResponseStatus.ERROR, response, Response.class);
                }
            }else{
                // Its stat is left null, so listeners must rely on the ERROR status rather than on
                // the stat.
                Response response = new Response();
                notifyListeners(ResponseStatus.ERROR, response, Response.class);
            }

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
