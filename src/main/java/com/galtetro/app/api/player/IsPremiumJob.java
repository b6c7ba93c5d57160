/*
 * Asks the server whether the current session belongs to a premium account, then hands the parsed
 * reply to listeners. runTask builds the Retrofit service from the inherited adapter and sends the
 * session id from LoginManagerImpl as a query parameter. On return it reports SUCCESS with the
 * reply; a RetrofitError from a network, HTTP or parse failure goes to handleError.
 */
package com.galtetro.app.api.player;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.ResponseStatus;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class IsPremiumJob extends GaltetroJob<IsPremiumJob.Response> {

    interface Service{
        @GET("/?function=isPremium&format=json")
        Response isPremium(@Query("session")long session);
    }

    public IsPremiumJob(Context context) {
        super(context);
    }

    @Override
    public Class getResponseType() {
        return Response.class;
    }

    @Override
    public void runTask(){
        try{
            Service  service = mAdapter.create(Service.class);
            Response response = service.isPremium(LoginManagerImpl.getInstance(mContext).
                    getSessionId(mContext));
            // SUCCESS is reported whenever the call returns, whether ispremium is true or false;
            // listeners read the flag from the Response itself.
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
        // Cancellation reaches listeners through the same handleError path as a failed request,
        // only without an exception to pass.
        handleError(Response.class);
    }

    public static class Response implements ServerResponse{
        boolean ispremium;
        ResponseStatus status;

        public boolean isIspremium() {
            return ispremium;
        }

        public void setIspremium(boolean is_premium) {
            this.ispremium = is_premium;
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
