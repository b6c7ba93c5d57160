/*
 * Fetches the subcategories matching a search string and prepares them for a choice list: an
 * extra, locally built "any" Category goes first, and a parallel array holds every title. runTask
 * sends both lists, index for index, to listeners; nothing is stored. A RetrofitError goes to
 * handleError.
 */
package com.galtetro.app.api.search;

import android.content.Context;

import com.galtetro.app.R;
import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.model.Category;
import com.galtetro.app.model.ResponseStatus;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class SearchSubcatJob extends GaltetroJob<SearchSubcatJob.Response> {

    private String mSearch;

    interface Service {
        @GET("/?function=getSubcatsBySearch&format=json")
        ArrayList<Category> getAudiosByWordsAndFilters(@Query("search") String search);
    }

    public SearchSubcatJob(Context context, String search) {
        super(context);
        mSearch = search;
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
            String search = mSearch;
            ArrayList<Category> data = service.getAudiosByWordsAndFilters(search);

            // Prepend an "any subcategory" entry to the fetched list
            Category any = new Category();
            any.setTitle(mContext.getString(R.string.filter_subcategory_any));
            // The entry is built locally and never saved; inserting at 0 shifts every server entry
            // up by one index.
            data.add(0, any);

            int i = 0;
            // Sized after the insert so it also covers the "any" entry. Example: a server list of
            // Rock and Jazz gives data [any, Rock, Jazz] and titles in the same three positions,
            // so a position picked from dataString indexes data directly.
            CharSequence[] dataString = new CharSequence[data.size()];
            for (Category sc : data) {
                dataString[i++] = sc.getTitle();
            }

            Response response = new Response();
            response.data = data;
            response.dataString = dataString;

            notifyListeners(ResponseStatus.SUCCESS, response, Response.class);

        } catch (RetrofitError error) {
            error.printStackTrace();
            handleError(error, Response.class);
        }
    }

    @Override
    protected void onCancel() {
        // Cancellation reuses the error path without a RetrofitError.
        handleError(Response.class);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    public static class Response implements ServerResponse {
        ResponseStatus status;

        ArrayList<Category> data;

        /**
         * Holds the titles of data in the same order; dataString[i] belongs to data.get(i).
         */
        CharSequence[] dataString;

        @Override
        public ResponseStatus getStatus() {
            return status;
        }

        @Override
        public void setStatus(ResponseStatus status) {
            this.status = status;
        }

        public ArrayList<Category> getData() {
            return data;
        }

        public void setData(ArrayList<Category> data) {
            this.data = data;
        }

        public CharSequence[] getDataString() {
            return dataString;
        }

        public void setDataString(CharSequence[] dataString) {
            this.dataString = dataString;
        }
    }
}
