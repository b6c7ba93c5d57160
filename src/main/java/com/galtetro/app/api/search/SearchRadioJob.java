/*
 * Runs one page of a radio search, caches the results in the RadioSearch table and reports them to
 * listeners. On page 1, runTask first clears RadioSearch and notifies its content URI; later pages
 * append. The page is saved before listeners are notified, and after a successful page a
 * DeleteOrphanAudiosJob is queued. A RetrofitError skips saving, notifying and queuing and goes to
 * handleError.
 */
package com.galtetro.app.api.search;

import android.content.Context;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Delete;
import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.job.DeleteOrphanAudiosJob;
import com.galtetro.app.model.Radio;
import com.galtetro.app.model.RadioSearch;
import com.galtetro.app.model.ResponseStatus;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Job handler that fetches data from api
 */


public class SearchRadioJob extends GaltetroJob<SearchRadioJob.Response> {

    interface Service {
        @GET("/?function=getRadiosBySearch&format=json")
        ArrayList<Radio> getRadios(@Query("search") String filter, @Query("page") int page);
    }

    /**
     * Sent as the search query parameter, which the Service method names filter.
     */
    private String mSearch;
    /**
     * A value of 1 marks a new search and clears earlier results.
     */
    private int mPage;

    public SearchRadioJob(Context context, String search, int page) {
        super(context);
        mSearch = search;
        mPage = page;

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
            // A new search starts at the first page: drop the previous results
            if (mPage == 1)
            {
                // Runs before the request, so a failed first-page request leaves RadioSearch
                // empty.
                new Delete()
                        .from(RadioSearch.class)
                        .execute();

                // Lets observers of the RadioSearch URI drop the old results before the new page
                // arrives.
                mContext.getContentResolver().notifyChange(ContentProvider.createUri(RadioSearch.class, null), null);
            }

            Service service = mAdapter.create(Service.class);
            ArrayList<Radio> data = service.getRadios(mSearch, mPage);

            // Stored before listeners are notified, so the table already holds this page when they
            // react.
            RadioSearch.saveAll(data);

            Response response = new Response();
            response.data = data;

            notifyListeners(ResponseStatus.SUCCESS, response, Response.class);

            // Queued only on success, after listeners have been notified.
            DeleteOrphanAudiosJob orphanAudiosJob = new DeleteOrphanAudiosJob(mContext);
            GaltetroJobManager.getInstance(mContext).addJob(orphanAudiosJob);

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

        ArrayList<Radio> data;

        @Override
        public ResponseStatus getStatus() {
            return status;
        }

        @Override
        public void setStatus(ResponseStatus status) {
            this.status = status;
        }

        public ArrayList<Radio> getData() {
            return data;
        }

        public void setData(ArrayList<Radio> data) {
            this.data = data;
        }
    }
}
