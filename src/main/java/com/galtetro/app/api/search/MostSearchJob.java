/*
 * Fetches the server's list of suggested search strings, replaces every stored MostSearch row with
 * them, and hands the saved models to listeners. runTask creates the Retrofit service from the
 * inherited mAdapter and calls it synchronously. It passes the strings to storeData and wraps the
 * returned models in a Response. A RetrofitError skips storage and goes to handleError, so the
 * stored suggestions stay as they were.
 */
package com.galtetro.app.api.search;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.model.MostSearch;
import com.galtetro.app.model.ResponseStatus;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;

public class MostSearchJob extends GaltetroJob<MostSearchJob.Response> {

    interface Service {
        @GET("/?function=getSuggestedSearches")
        ArrayList<String> getSuggestedSearches();
    }

    public MostSearchJob(Context context) {
        super(context);
    }

    @Override
    public Class getResponseType() {
        return Response.class;
    }

    @Override
    public void runTask() {
        Service service = mAdapter.create(Service.class);

        try {
            ArrayList<String> result = service.getSuggestedSearches();
            ArrayList<MostSearch> data = storeData(result);
            Response response = new Response();
            response.data = data;

            // The status travels as a separate argument; runTask never sets the Response's own
            // status field.
            notifyListeners(ResponseStatus.SUCCESS, response, Response.class);

        } catch (RetrofitError error) {
            error.printStackTrace();
            handleError(error, Response.class);
        }
    }

    @Override
    protected void onCancel() {
        // Cancellation reuses the error path, but without a RetrofitError to pass.
        handleError(Response.class);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Returning false means no throwable asks the job to run again.
        return false;
    }

    public static class Response implements ServerResponse {
        ResponseStatus status;

        ArrayList<MostSearch> data;

        @Override
        public ResponseStatus getStatus() {
            return status;
        }

        @Override
        public void setStatus(ResponseStatus status) {
            this.status = status;
        }

        public ArrayList<MostSearch> getData() {
            return data;
        }

        public void setData(ArrayList<MostSearch> data) {
            this.data = data;
        }
    }

    // Replaces all stored suggestions with the fetched ones in a single transaction
    private ArrayList<MostSearch> storeData(ArrayList<String> data) {
        // Collects the saved models in server order, so listeners get the same rows that were just
        // written.
        ArrayList<MostSearch> result = new ArrayList<>();

        ActiveAndroid.beginTransaction();
        try {
            // The delete runs inside the transaction: if any save throws, endTransaction runs
            // without setTransactionSuccessful and the old rows are restored. An empty server list
            // leaves the table empty and returns an empty list.
            new Delete().from(MostSearch.class).execute();

            for (String elem : data) {
                MostSearch search = new MostSearch(elem);
                search.save();
                result.add(search);
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        return result;
    }
}
