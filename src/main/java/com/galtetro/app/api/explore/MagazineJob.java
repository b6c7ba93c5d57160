/*
 * Downloads the magazine for a week number, stores it locally under that week, and reports it to
 * listeners together with the week. runTask makes a synchronous getMagazine call and passes the
 * result to Magazine.saveMagazine before building the Response. It then notifies with SUCCESS,
 * while a RetrofitError goes to the inherited handleError. Unlike the other jobs here,
 * getResponseType returns null and onCancel does nothing.
 */
package com.galtetro.app.api.explore;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.magazine.Magazine;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Gets the magazine for a given week
 */
public class MagazineJob extends GaltetroJob<MagazineJob.Response> {

    private int mWeek;

    public MagazineJob(Context context, int week) {
        super(context);
        mWeek = week;
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    @Override
    public void runTask() {
        try{
            Service service = mAdapter.create(Service.class);
            // The week is sent unchanged as the week query value. This endpoint's path has no
            // format=json parameter, unlike the other endpoints here.
            Magazine magazine = service.getMagazine(mWeek);
            Magazine.saveMagazine(magazine, mWeek);
            Response serverResponse = new Response();
            serverResponse.setMagazine(magazine);
            // The week is echoed in the response so a listener can tell which week's magazine
            // arrived when several are requested.
            serverResponse.setWeek(mWeek);
            notifyListeners(ResponseStatus.SUCCESS, serverResponse, Response.class);
        }catch (RetrofitError error){
            error.printStackTrace();
            handleError(error, Response.class);
        }
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    interface Service{
        @GET("/?function=getMagazine")
        Magazine getMagazine(@Query("week") int week);
    }

    public static class Response implements ServerResponse{
        Magazine magazine;
        int week;
        ResponseStatus status;

        /** Getters and setters */
        @Override
        public ResponseStatus getStatus() {
            return status;
        }

        @Override
        public void setStatus(ResponseStatus status) {
            this.status = status;
        }

        public Magazine getMagazine() {
            return magazine;
        }

        public void setMagazine(Magazine magazine) {
            this.magazine = magazine;
        }

        public int getWeek() {
            return week;
        }

        public void setWeek(int week) {
            this.week = week;
        }
    }
}
