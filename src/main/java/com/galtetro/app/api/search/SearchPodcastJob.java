/*
 * Runs one page of a podcast search, stores each found podcast together with a PodcastSearch row,
 * and reports the list to listeners. On page 1, runTask first clears PodcastSearch and notifies
 * its content URI, then requests the page; later pages append. Saving happens in one transaction
 * before listeners are notified. A RetrofitError skips saving and goes to handleError.
 */
package com.galtetro.app.api.search;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Delete;
import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.model.Podcast;
import com.galtetro.app.model.PodcastSearch;
import com.galtetro.app.model.ResponseStatus;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class SearchPodcastJob extends GaltetroJob<SearchPodcastJob.Response> {

    private String mSearch;
    private int mPage;

    interface Service {
        @GET("/?function=getPodcastsByWordsAndFilters&format=json")
        ArrayList<Podcast> getPodcastsByWordsAndFilters(@Query("search") String search, @Query("page") int page);
    }

    public SearchPodcastJob(Context context, String search, int page) {
        super(context);
        mSearch = search;
        mPage = page;
    }

    @Override
    public Class getResponseType() {
        return Response.class;
    }

    @Override
    public void runTask() {

        // A new search starts at the first page: drop the previous results
        if (mPage == 1)
        {
            // Runs before the request, so a failed first-page request leaves PodcastSearch empty.
            new Delete()
                    .from(PodcastSearch.class)
                    .execute();

            // Lets observers of the PodcastSearch URI drop the old results before the new page
            // arrives.
            mContext.getContentResolver().notifyChange(ContentProvider.createUri(PodcastSearch.class, null), null);
        }

        Service service = mAdapter.create(Service.class);

        try {
            ArrayList<Podcast> data = service.getPodcastsByWordsAndFilters(mSearch, mPage);

            // Saved before notifying, so the tables hold this page when listeners react.
            save(data);

            Response response = new Response();
            response.data = data;

            notifyListeners(ResponseStatus.SUCCESS, response, Response.class);

        } catch (RetrofitError error) {
            error.printStackTrace();
            handleError(error, Response.class);
        }
    }

    /**
     * Writes the podcasts and their search rows all-or-nothing: if any save throws, endTransaction
     * runs without setTransactionSuccessful and the whole batch is rolled back, including rows
     * saved earlier in the loop.
     */
    private void save(ArrayList<Podcast> podcastsFound) {
        ActiveAndroid.beginTransaction();
        try {

            for (Podcast p : podcastsFound) {
                p.save();
                PodcastSearch ps = new PodcastSearch(p);
                ps.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    @Override
    protected void onCancel() {
        // Cancellation reuses the error path without a RetrofitError.
        handleError(Response.class);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // False: no throwable triggers a rerun.
        return false;
    }

    public static class Response implements ServerResponse {
        ResponseStatus status;

        ArrayList<Podcast> data;

        @Override
        public ResponseStatus getStatus() {
            return status;
        }

        @Override
        public void setStatus(ResponseStatus status) {
            this.status = status;
        }

        public ArrayList<Podcast> getData() {
            return data;
        }

        public void setData(ArrayList<Podcast> data) {
            this.data = data;
        }
    }
}
