/*
 * Fetches one page of a podcast's audios, optionally filtered, and caches them per podcast.
 * runTask sends the podcast id, the page, and the duration, date, order and subcategory filters as
 * query parameters; no session is sent. When page 1 arrives it clears the podcast's cached audios,
 * then saves the page linked to the podcast and notifies listeners with SUCCESS. A RetrofitError
 * or a cancel goes to handleError.
 */
package com.galtetro.app.api.podcast;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioPodcast;
import com.galtetro.app.model.Category;
import com.galtetro.app.model.Podcast;
import com.galtetro.app.model.ResponseStatus;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class GetAudiosByPodcastJob extends GaltetroJob<GetAudiosByPodcastJob.Response> {

    interface Service {

        @GET("/?function=getAudiosByWordsAndFilters&format=json")
        ArrayList<Audio> getAudiosByPodcast(@Query("idPodcast") long idPodcast, @Query("page") int pagina,
                                            @Query("duration") String duration, @Query("date") String season, @Query("order") String order, @Query("idSubcategory") Long idSubcategory);

    }

    /**
     * Sent unchanged; page 1 also resets this podcast's cache.
     */
    private int mPage;
    private Podcast mPodcast;
    private String mDuration;
    private String mDate;
    private Long mIdSubcategory;
    private String mOrder;


    /**
     * Leaves every filter null, so the request carries only the podcast id and the page.
     */
    public GetAudiosByPodcastJob(Context context, int page, Podcast podcast) {
        super(context);
        mPage = page;
        mPodcast = podcast;
    }

    public GetAudiosByPodcastJob(Context context, int page, Podcast podcast, String date, String duration, String order, Category subcategory) {
        super(context);
        mPage = page;
        mPodcast = podcast;
        mDate = date;
        mDuration = duration;
        mOrder = order;
        // Only the subcategory's id is kept; without a subcategory no idSubcategory parameter is
        // sent.
        mIdSubcategory = ((subcategory != null) ? subcategory.getId() : null);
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
        // Without a podcast the job does nothing and notifies no one.
        if (mPodcast != null){
            try {
                Service service = mAdapter.create(Service.class);
                ArrayList<Audio> data = service.getAudiosByPodcast(mPodcast.getId(), mPage, mDuration, mDate, mOrder, mIdSubcategory);
                // Clearing only on the first page lets later pages add to the cached list rather
                // than replace it.
                if (mPage == 1){
                    // The clear goes by podcast id alone, so a filtered first page also replaces
                    // audios cached under other filters.
                    AudioPodcast.clearAudiosByPodcast(mPodcast.getId());
                }
                AudioPodcast.saveAll(data, mPodcast);
                Response response;
                response = new Response();
                response.setData(data);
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
        ArrayList<Audio> data;
        ResponseStatus status;

        public ArrayList<Audio> getData() {
            return data;
        }

        public void setData(ArrayList<Audio> data) {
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
