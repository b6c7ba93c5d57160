/*
 * Loads the user's favourite radios and, when none come back, falls back to the first page of top
 * radios for origin "es". Favourites are stored through RadioLike.saveAll and the fallback through
 * RadioTop.saveAll. The response's topCategories flag tells listeners which of the two lists data
 * holds. A RetrofitError from either request goes to handleError, and cancellation does the same.
 */
package com.galtetro.app.api.radio;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Radio;
import com.galtetro.app.model.RadioLike;
import com.galtetro.app.model.RadioTop;
import com.galtetro.app.model.ResponseStatus;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Request a list of Favourites radios
 */
public class FavouritesRadiosJob extends GaltetroJob<FavouritesRadiosJob.Response> {

    /**
     * getTopRadios uses the getRadiosByCategory function with no idCategory, asking only by origin
     * and page.
     */
    interface Service {
        @GET("/?function=getFavouriteRadios&format=json")
        ArrayList<Radio> getFavouritesRadios(@Query("session") String session);

        @GET("/?function=getRadiosByCategory&format=json&showid=1")
        ArrayList<Radio> getTopRadios(@Query("origin") String origin, @Query("page") int page);
    }

    public FavouritesRadiosJob(Context context) {
        super(context);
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

            // Check if exist favourites radios
            ArrayList<Radio> radios = service.getFavouritesRadios(String.valueOf(LoginManagerImpl.getInstance(mContext).getSessionId(mContext)));
            Response response = new Response();

            // A null or empty favourites list triggers the fallback; for a list, size() <= 0 is
            // the same as empty.
            if (radios == null || radios.size() <= 0) {
                // A second request, made only when there are no favourites: fixed origin "es",
                // page 1.
                radios = service.getTopRadios("es", 1);
                RadioTop.saveAll(radios);

                // True tells listeners the data is top radios, not favourites.
                response.setTopCategories(true);
            } else {
                RadioLike.saveAll(radios);

                response.setTopCategories(false);
            }

            // data holds whichever list was saved above, so it always matches the topCategories
            // flag.
            response.setData(radios);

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

        ResponseStatus status;
        ArrayList<Radio> data;
        /**
         * False when data holds favourites, true when it holds the fallback top radios.
         */
        boolean topCategories;

        public boolean isTopCategories() {
            return topCategories;
        }

        public void setTopCategories(boolean topCategories) {
            this.topCategories = topCategories;
        }

        public ArrayList<Radio> getData() {
            return data;
        }

        public void setData(ArrayList<Radio> data) {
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
}
