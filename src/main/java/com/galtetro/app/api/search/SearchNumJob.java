/*
 * Fetches the NumObject list matching a search string and passes it to listeners without storing
 * anything locally. runTask builds the Retrofit service, calls it synchronously and wraps the list
 * in a Response; a RetrofitError goes to handleError instead.
 */
package com.galtetro.app.api.search;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.model.NumObject;
import com.galtetro.app.model.ResponseStatus;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class SearchNumJob extends GaltetroJob<SearchNumJob.Response> {

    private String mSearch;

    interface Service {
        @GET("/?function=getNumObjectsBySearch&format=json")
        ArrayList<NumObject> getNumObjectsBySearch(@Query("search") String search);
    }

    public SearchNumJob(Context context, String search) {
        super(context);
        mSearch = search;
    }

    @Override
    public Class getResponseType() {
        return Response.class;
    }

    @Override
    public void runTask() {

        Service service = mAdapter.create(Service.class);
        String search = mSearch;
        try {
            ArrayList<NumObject> data = service.getNumObjectsBySearch(search);

            Response response = new Response();
            // The list is passed on as the service returned it; an empty result still reports
            // SUCCESS.
            response.numObjects = data;

            notifyListeners(ResponseStatus.SUCCESS, response, Response.class);

        } catch (RetrofitError error) {
            error.printStackTrace();
            handleError(error, Response.class);
        }
    }

    @Override
    protected void onCancel() {
        // Cancellation reuses the error path, without a RetrofitError.
        handleError(Response.class);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // False: no throwable triggers a rerun of this search.
        return false;
    }

    public static class Response implements ServerResponse {
        ResponseStatus status;

        /**
         * Named numObjects rather than data, unlike the other search responses.
         */
        ArrayList<NumObject> numObjects;

        @Override
        public ResponseStatus getStatus() {
            return status;
        }

        @Override
        public void setStatus(ResponseStatus status) {
            this.status = status;
        }

        public ArrayList<NumObject> getNumObjects() {
            return numObjects;
        }

        public void setNumObjects(ArrayList<NumObject> numObjects) {
            this.numObjects = numObjects;
        }
    }
}
