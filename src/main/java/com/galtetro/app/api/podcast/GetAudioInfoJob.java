/*
 * Fetches one audio's details by id with the current session and saves them locally. runTask
 * issues a GET with session and idAudio as query parameters and saves the decoded Audio when one
 * is present. It then wraps the result in a new Response and notifies listeners with SUCCESS. A
 * RetrofitError or a cancel goes to handleError.
 */
package com.galtetro.app.api.podcast;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.ResponseStatus;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class GetAudioInfoJob extends GaltetroJob<GetAudioInfoJob.Response> {

    interface Service {

        @GET("/?function=getAudioInfo&format=json")
        Audio getAudioInfo(@Query("session") long session, @Query("idAudio") String idAudio);

    }

    /**
     * Held as text because the idAudio query parameter is typed String.
     */
    private String mAudioId;

    public GetAudioInfoJob(Context context, String audioId) {
        super(context);
        mAudioId = audioId;
    }

    /**
     * Numeric ids are turned into text, so 42 is sent as idAudio=42.
     */
    public GetAudioInfoJob(Context context, long audioId) {
        super(context);
        mAudioId = String.valueOf(audioId);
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
            Service service = mAdapter.create(Service.class);
            Audio audio = service.getAudioInfo(LoginManagerImpl.getInstance(mContext).getSessionId(mContext), mAudioId);

            // A null body skips the save but still reaches listeners as SUCCESS with a null audio.
            if (audio != null) {
                audio.saveAudio();
            }

            Response response;
            response = new Response();
            response.setAudio(audio);
            notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
        } catch (RetrofitError error) {
            error.printStackTrace();
            handleError(error, Response.class);
        }
    }

    @Override
    protected void onCancel() {
        handleError(Response.class);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    public static class Response implements ServerResponse {

        Audio audio;

        ResponseStatus status;

        public Audio getAudio() {
            return audio;
        }

        public void setAudio(Audio audio) {
            this.audio = audio;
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
}
