/*
 * Asks the server which audios follow a given one, stores them locally with Audio.saveAll and
 * passes the list to listeners. The session comes from the login manager, and the reference audio
 * id is fixed at construction. Every parsed reply is reported as success. Retrofit failures go to
 * handleError, a cancellation takes the same error route, and no throwable triggers a rerun.
 */
package com.galtetro.app.api.audios;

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

public class GetNextAudiosJob extends GaltetroJob<GetNextAudiosJob.Response> {

    /**
     * Id of the audio that the server uses as the starting point for the following list.
     */
    private long mAudioId;

    public GetNextAudiosJob(Context context, long audioId) {
        super(context);
        this.mAudioId = audioId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public Class getResponseType() {
        return Response.class;
    }

    @Override
    public void runTask() {
        try {
            final Service service = mAdapter.create(Service.class);
            ArrayList<Audio> audios = service.getNextAudios(LoginManagerImpl.getInstance(mContext).getSessionId(mContext), mAudioId);
            // Stored before listeners are notified, so a listener that queries the database sees
            // the new rows.
            Audio.saveAll(audios);
            final Response response = new Response();
            response.setData(audios);
            notifyListeners(ResponseStatus.SUCCESS, response, Response.class);

        } catch (RetrofitError retrofitError) {
            retrofitError.printStackTrace();
            handleError(retrofitError, Response.class);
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

    public static class Response implements ServerResponse {

        /**
         * The list exactly as the server returned it, the same instance that was saved.
         */
        ArrayList<Audio> data;
        ResponseStatus status;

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
    }

    interface Service {
        @GET("/?function=getNextAudios&format=json")
        ArrayList<Audio> getNextAudios(
                @Query("session") long session,
                @Query("idAudio") long audioId);
    }
}
