/*
 * Posts one audio id with the current session and reports the decoded Response to listeners. Any
 * stat other than OK, or a missing stat, leaves the database unchanged. Listeners still get
 * SUCCESS with the response in that case, so they must check stat. A RetrofitError or a cancel
 * goes to handleError, and failures are not re-run.
 */
package com.galtetro.app.api.podcast;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioPending;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Adds one audio to the user's pending list on the server. On OK, it stores a local
 * AudioPending for that audio.
 */
public class AddToPendingJob extends GaltetroJob<AddToPendingJob.Response> {

    interface Service {

        @FormUrlEncoded
        @POST("/?function=addToPending2&format=json")
        Response addToPending(@Field("audiolist") long idAudio, @Field("session") long session);

    }

    private Audio mAudio;

    public AddToPendingJob(Context context, Audio audio) {
        super(context);
        mAudio = audio;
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
            Response response = service.addToPending(mAudio.getId(), LoginManagerImpl.getInstance(mContext).getSessionId(mContext));

            // A missing stat fails the null check, so only an explicit OK writes locally.
            if ((response.getStat()!= null)&&(response.getStat() == Stat.OK)) {
                AudioPending audioPending = new AudioPending();
                audioPending.setAudio(mAudio);
                audioPending.save();
            }
            // Sent whatever the stat is, so listeners tell success from refusal by reading stat.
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

        /**
         * Decoded from the server's stat key; null when absent.
         */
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
}
