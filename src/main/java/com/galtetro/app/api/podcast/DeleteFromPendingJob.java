/*
 * Removes one audio from the user's pending list on the server and, when the server answers OK,
 * deletes its local AudioPending entry by audio id. runTask posts the audio id and the session. It
 * then notifies listeners with SUCCESS carrying the response, whatever its stat. A RetrofitError
 * or a cancel goes to handleError, and nothing is re-run.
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

public class DeleteFromPendingJob extends GaltetroJob<DeleteFromPendingJob.Response> {

    interface Service {

        @FormUrlEncoded
        @POST("/?function=deleteFromPending&format=json")
        Response deleteFromPending(@Field("audiolist") long idAudio, @Field("session") long session);

    }

    private Audio mAudio;

    public DeleteFromPendingJob(Context context, Audio audio) {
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
            Response response = service.deleteFromPending(mAudio.getId(), LoginManagerImpl.getInstance(mContext).getSessionId(mContext));

            // Any stat other than OK, including none, keeps the local row, so it matches what the
            // server still holds.
            if ((response.getStat() != null) && (response.getStat() == Stat.OK)) {
                AudioPending.deleteAudio(mAudio.getId());
            }
            // Listeners must read stat to learn whether the removal happened.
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
