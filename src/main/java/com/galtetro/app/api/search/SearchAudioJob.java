/*
 * Runs one page of an audio search with optional order, duration and subcategory filters, caches
 * the results in the AudioSearch table and reports them to listeners. Page 1 starts a new search:
 * runTask first clears AudioSearch and notifies its content URI, then fetches, saves and notifies
 * listeners, while later pages only append. After a successful page it queues a
 * DeleteOrphanAudiosJob through the shared job manager. A RetrofitError skips saving, notifying
 * and queuing and goes to handleError.
 */
package com.galtetro.app.api.search;

import android.content.Context;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Delete;
import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.job.DeleteOrphanAudiosJob;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioSearch;
import com.galtetro.app.model.Category;
import com.galtetro.app.model.ResponseStatus;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class SearchAudioJob extends GaltetroJob<SearchAudioJob.Response> {

    /**
     * Filter values are captured once in the constructor and read only by runTask.
     */
    private String mSearch;
    private String mOrder;
    /**
     * May be null; Retrofit leaves a null query value out of the request, so no duration parameter
     * is sent then.
     */
    private Integer mDuration;
    private int mPage;
    /**
     * May be null, in which case no idSubcategory parameter is sent.
     */
    private Category mSubcategory;

    interface Service {
        @GET("/?function=getAudiosByWordsAndFilters&format=json")
        ArrayList<Audio> getAudiosByWordsAndFilters(@Query("search") String search,
                                                    @Query("page") int page,
                                                    @Query("order") String order,
                                                    @Query("duration") Integer duration,
                                                    @Query("idSubcategory") Long subcategory);
    }

    public SearchAudioJob(Context context, int page, String search, String order, Integer duration, Category subcategory) {
        super(context);
        mPage = page;
        mSearch = search;
        mOrder = order;
        mDuration = duration;
        mSubcategory = subcategory;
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
                // The delete happens before the request, so if the first-page request fails the
                // table stays empty rather than showing the previous search.
                new Delete()
                        .from(AudioSearch.class)
                        .execute();

                // Observers of the AudioSearch URI learn right away that the old results are gone,
                // before the new page arrives.
                mContext.getContentResolver().notifyChange(ContentProvider.createUri(AudioSearch.class, null), null);
            }

            String search = mSearch;
            int page = mPage;
            String order = mOrder;
            Integer duration = mDuration;
            Long subcategory = null;
            Service service = mAdapter.create(Service.class);

            // Only the subcategory's id is sent; a null mSubcategory keeps subcategory null.
            if (mSubcategory != null) {
                subcategory = mSubcategory.getId();
            }

            ArrayList<Audio> data = service.getAudiosByWordsAndFilters(search, page, order, duration, subcategory);

            // Saved before listeners are notified, so the table already holds this page when they
            // react.
            AudioSearch.saveAll(data);

            Response response = new Response();
            response.data = data;

            notifyListeners(ResponseStatus.SUCCESS, response, Response.class);

            // Queued only after a successful page, and only after listeners have been notified.
            DeleteOrphanAudiosJob orphanAudiosJob = new DeleteOrphanAudiosJob(mContext);
            GaltetroJobManager.getInstance(mContext).addJob(orphanAudiosJob);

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

        ArrayList<Audio> data;

        @Override
        public ResponseStatus getStatus() {
            return status;
        }

        @Override
        public void setStatus(ResponseStatus status) {
            this.status = status;
        }

        public ArrayList<Audio> getData() {
            return data;
        }

        public void setData(ArrayList<Audio> data) {
            this.data = data;
        }
    }
}
