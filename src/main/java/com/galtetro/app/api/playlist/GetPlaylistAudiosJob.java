/*
 * Downloads the entries of one playlist and stores them locally through AudioPlaying.saveAll, tied
 * to the given playlist. The Response carries no entries, so listeners read them from the database
 * after SUCCESS. A RetrofitError or a cancellation goes to handleError.
 */
package com.galtetro.app.api.playlist;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.AudioPlaying;
import com.galtetro.app.model.AudioPlaylist;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class GetPlaylistAudiosJob extends GaltetroJob<GetPlaylistAudiosJob.Response> {



    public static class Response implements ServerResponse{
        Stat stat;
        ResponseStatus status;

        @Override
        public ResponseStatus getStatus() {
            return status;
        }

        @Override
        public void setStatus(ResponseStatus status) {
            this.status = status;
        }

        public Stat getStat() {
            return stat;
        }

        public void setStat(Stat stat) {
            this.stat = stat;
        }
    }

    interface Service{
        @FormUrlEncoded
        @POST("/?function=getAudiosByList&format=json")
        public List<AudioPlaying> getAudiosByList(@Field("session")long session, @Field("list_id")long listId);
    }

    @Override
    public void onAdded() {

    }

    private AudioPlaylist mPlaylist;

    public GetPlaylistAudiosJob(Context context, AudioPlaylist playlist) {
        super(context);
        mPlaylist = playlist;
    }

    @Override
    public Class getResponseType() {
        return Response.class;
    }

    @Override
    public void runTask(){
        try{
            Service service = mAdapter.create(Service.class);
            List<AudioPlaying> list = service.getAudiosByList(LoginManagerImpl.getInstance(mContext).
                    getSessionId(mContext), mPlaylist.getId());
            // A null reply skips saving but still reports SUCCESS, leaving any stored entries as
            // they were.
            if (list != null) AudioPlaying.saveAll(list, mPlaylist);
            // Nothing is copied into this Response, and its stat stays null.
            Response response = new Response();
            notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
        }catch (RetrofitError e){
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
