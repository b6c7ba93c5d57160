/*
 * Unsubscribes the user from a podcast on the server and, on OK, deletes the local Subscription
 * for that podcast id. runTask skips everything when no podcast is set. Otherwise it posts the
 * podcast id and the session, and notifies listeners with SUCCESS whatever stat comes back. A
 * RetrofitError or a cancel goes to handleError, and nothing is re-run.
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

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class DeleteSubscriptionJob extends GaltetroJob<DeleteSubscriptionJob.Response> {

    interface Service {

        @FormUrlEncoded
        @POST("/?function=deleteSuscription&format=json")
        Response addSuscription(@Field("idPodcast") long podcastId, @Field("session") long session);
    }

    private Podcast mPodcast;

    public DeleteSubscriptionJob(Context context, Podcast podcast) {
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

        // No podcast means no request and no notification.
        if (mPodcast != null) {

            try {
                Service service = mAdapter.create(Service.class);
                Response response = service.addSuscription(mPodcast.getId(), LoginManagerImpl.getInstance(mContext).getSessionId(mContext));

                if ((response.getStat() != null) && (response.getStat() == Stat.OK)) {
                    // The local row is removed by podcast id, not by the server's subscription id.
                    Subscription.deleteSubscription(mPodcast.getId());
                }
                // stat tells listeners whether the unsubscribe took effect.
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
