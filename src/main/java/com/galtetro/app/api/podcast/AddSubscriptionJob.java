/*
 * Subscribes the user to a podcast on the server and mirrors the subscription locally. runTask
 * posts the podcast id and the session. A positive returned id means success: a Subscription
 * holding the podcast, that id and the podcast's update value is saved, and stat is set to OK.
 * Otherwise stat is set to ERROR. Listeners get SUCCESS in both cases and must read stat; a
 * RetrofitError goes to handleError.
 */
package com.galtetro.app.api.podcast;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Podcast;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;
import com.galtetro.app.model.Subscription;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public class AddSubscriptionJob extends GaltetroJob<AddSubscriptionJob.Response> {

    interface Service {

        @FormUrlEncoded
        @POST("/?function=addSuscription&format=json")
        Response addSuscription(@Field("idPodcast") long podcastId, @Field("session") long session);

        @GET("/?function=getSuscriptions&format=json")
        List<Subscription> getSuscriptions(@Query("session") long session);

    }

    private Podcast mPodcast;

    public AddSubscriptionJob(Context context, Podcast podcast) {
        super(context);
        mPodcast = podcast;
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

        // With no podcast the job ends without calling the server or notifying listeners.
        if (mPodcast != null) {

            try {
                Service service = mAdapter.create(Service.class);
                Response response = service.addSuscription(mPodcast.getId(), LoginManagerImpl.getInstance(mContext).getSessionId(mContext));

                // An id of 0 or below, including a missing id left at its default of 0, counts as
                // failure.
                if (response.getId()>0) {
                    Subscription subscription = new Subscription();
                    subscription.setPodcast(mPodcast);
                    subscription.setSubscriptionId(response.getId());
                    // The podcast's update value is copied into the local subscription at
                    // subscribe time.
                    subscription.setUpdatevalue(mPodcast.getUpdateValue());
                    subscription.save();
                    // stat is set locally here rather than read from the server.
                    response.setStat(Stat.OK);
                }
                else {
                    response.setStat(Stat.ERROR);
                }

                notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
            } catch (RetrofitError error) {
                error.printStackTrace();
                handleError(error, Response.class);
            }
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
         * Server-assigned subscription id; 0 when the reply lacks it.
         */
        long id;

        Stat stat;

        ResponseStatus status;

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
    }
}
