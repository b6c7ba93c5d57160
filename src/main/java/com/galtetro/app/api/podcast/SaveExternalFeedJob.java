/*
 * Posts a feed URL to the server's saveExternalFeed function for the logged-in session and passes
 * the parsed reply to the job's listeners. runTask builds a Retrofit service from the inherited
 * adapter and sends three things: the session id from LoginManagerImpl, the feed and the fixed
 * format "json". A RetrofitError goes to handleError instead, cancelling also reports an error,
 * and a failed run is not retried.
 */
package com.galtetro.app.api.podcast;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.ResponseStatus;

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Save external feed to podcasts list
 */
public class SaveExternalFeedJob extends GaltetroJob<SaveExternalFeedJob.Response> {

    /**
     * Feed URL sent as the feed_url form field; set once by the constructor.
     */
    private String mFeed;

    public SaveExternalFeedJob(Context context, String feed) {
        super(context);
        mFeed = feed;
    }

    /**
     * The function name sits in the query string, while session, feed_url and format travel as
     * form-encoded body fields.
     */
    interface Service {
        @FormUrlEncoded
        @POST("/?function=saveExternalFeed")
        Response saveExternalFeed(@Field("session") long session, @Field("feed_url") String feed, @Field("format") String _format);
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
            // Listeners get SUCCESS whenever the call returns; the reply's stat value is not
            // checked here and is left for them to read.
            Response response = service.saveExternalFeed(LoginManagerImpl.getInstance(mContext).getSessionId(mContext), mFeed, "json");
            notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
        } catch (RetrofitError error) {
            error.printStackTrace();
            // Network and conversion failures are logged, then passed to the base class's error
            // path, typed by Response.class.
            handleError(error, Response.class);
        }
    }

    @Override
    protected void onCancel() {
        handleError(Response.class);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Returning false means a throwable ends the job instead of scheduling another run.
        return false;
    }


    /**
     * Reply body: stat is read from the server's JSON, and status holds whatever setStatus is
     * given.
     */
    public static class Response implements ServerResponse {

        ResponseStatus status;
        com.galtetro.app.model.Stat stat;

        @Override
        public ResponseStatus getStatus() {
            return status;
        }

        @Override
        public void setStatus(ResponseStatus status) {
            this.status = status;
        }

        public com.galtetro.app.model.Stat getStat() {
            return stat;
        }

        public void setStat(com.galtetro.app.model.Stat stat) {
            this.stat = stat;
        }
    }

    public enum Stat {
        @SerializedName("ok")
        OK,
        @SerializedName("error")
        ERROR;

        /**
         * Only the exact text "ok" gives OK; "error", null and any other text all give ERROR.
         */
        public static Stat fromText(String s) {
            if (TextUtils.equals(s, "ok")) {
                return OK;
            } else if (TextUtils.equals(s, "error")) {
                return ERROR;
            } else {
                return ERROR;
            }
        }
    }

}
