/*
 * Sends the user's interaction with a rating dialog to the server and reports only failures.
 * runTask builds the service from the inherited adapter and posts the fixed OS tag with the event
 * and option as form fields. A null reply, or one whose stat is not OK, is sent to listeners as
 * ERROR. A successful reply notifies nobody, and Retrofit errors go to handleError instead.
 */
package com.galtetro.app.api.audios;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class RateAudioJob extends GaltetroJob<RateAudioJob.Response> {

	private String option;
    private String event;

    private static final String OS = "ANDROID";
    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Returning false means a failed rating call is not run again.
        return false;
    }

    @Override
    protected void onCancel() {

    }

    public RateAudioJob(Context context, String event, String option) {
        super(context);
        this.option = option;
        this.event = event;
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    @Override
    public void runTask() {
        try {
        	Service service = mAdapter.create(Service.class);
            Response response = service.rateAudio(OS, event, option);
            // The null check comes first so that stat is never read from a missing reply; in that
            // case listeners get ERROR with a null response.
            if(response==null || response.stat!=Stat.OK){
                notifyListeners(ResponseStatus.ERROR, response, Response.class);
            }
        } catch (RetrofitError error) {
            error.printStackTrace();
            handleError(error, Response.class);
        }

    }

    public interface Service {

		@FormUrlEncoded
	    @POST("/?function=setRateDialogInteraction&format=json")
	    Response rateAudio(@Field("os") String os, @Field("event") String event, @Field("option") String option);

    }

    public static class Response implements ServerResponse {

        ResponseStatus status;
        /**
         * Filled from the server reply; runTask compares it against Stat.OK to decide whether to
         * report an error.
         */
        Stat stat;

        @Override
        public void setStatus(ResponseStatus status){
            // cannot set status, it is retrieved from response
        }

        @Override
        public ResponseStatus getStatus() {
            return status;
        }

        public Stat getStat() {
            return stat;
        }

        public void setStat(Stat stat) {
            this.stat = stat;
        }
    }
}
