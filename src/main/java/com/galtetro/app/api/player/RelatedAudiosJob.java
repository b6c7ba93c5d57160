/*
 * Fetches one page of audios related to a given audio and delivers them wrapped in a Response. The
 * server returns a bare list, so runTask builds the Response itself. It merges in playback state
 * from matching rows already stored locally and records the page number it asked for. Network,
 * HTTP and parse failures arrive as RetrofitError and go to handleError, and cancellation uses the
 * same handler.
 */
package com.galtetro.app.api.player;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.ResponseStatus;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class RelatedAudiosJob extends GaltetroJob<RelatedAudiosJob.Response> {



    public static class Response implements ServerResponse{
        ArrayList<Audio> data;
        ResponseStatus status;
        /**
         * Echoes the page this job requested, so a listener that handles several pages can tell
         * which one a reply belongs to.
         */
        int requestedPage;

        public ArrayList<Audio> getData() {
            return data;
        }

        public void setData(ArrayList<Audio> data) {
            this.data = data;
        }

        @Override
        public ResponseStatus getStatus() {
            return status;
        }

        @Override
        public void setStatus(ResponseStatus status) {
            this.status = status;
        }

        public int getRequestedPage() {
            return requestedPage;
        }

        public void setRequestedPage(int requestedPage) {
            this.requestedPage = requestedPage;
        }
    }

    interface Service{
        /**
         * The reply is parsed as a plain array of audios with no stat field, so no server-side
         * error flag is checked for this call.
         */
        @GET("/?function=getRelatedAudios&format=json")
        public ArrayList<Audio> getRelatedAudios(@Query("idAudio")long idAudio,
                                                       @Query("page")int page,
                                                       @Query("session") long session);
    }

    private Audio mAudio;
    private int mPage;

    public RelatedAudiosJob(Context context, Audio audio, int page) {
        super(context);
        mPage = page;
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
            ArrayList<Audio> relatedAudios = service.getRelatedAudios(mAudio.getId(), mPage,
                    LoginManagerImpl.getInstance(mContext).getSessionId(mContext));
            // Keep the locally stored playback state for audios already in the database
            for (Audio audio : relatedAudios){
                // Audio.load looks up the stored row by id and yields null for an audio that was
                // never saved; in that case the server values are kept unchanged.
                Audio localAudio = Audio.load(Audio.class, audio.getId());
                if(localAudio != null) {
                    audio.setStatus(localAudio.getStatus());
                    audio.setPlayPosition(localAudio.getPlayPosition());
                    audio.setPlayProgress(localAudio.getPlayProgress());
                }

            }
            Response response = new Response();
            response.setData(relatedAudios);
            // mPage is the constructor argument, not a value taken from the server reply.
            response.setRequestedPage(mPage);
            notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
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
