/*
 * Loads one page of audios for a category, optionally filtered by date, duration, genre and order,
 * and caches them per category. runTask picks the query key from the category's shape and calls
 * getAudiosByWordsAndFilters synchronously. It clears the category's cached audios when page 1 is
 * requested, then saves the new page and notifies listeners with it. Later pages add to the cache,
 * so the cache only restarts when page 1 is loaded.
 */
package com.galtetro.app.api.explore;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioCategory;
import com.galtetro.app.model.Category;
import com.galtetro.app.model.ResponseStatus;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Gets audios inside a category
 */
@SuppressWarnings("unchecked")
public class GetAudiosJob extends GaltetroJob<GetAudiosJob.Response> {

    private int mPage;
    private Category mCategory;
    /**
     * These filter fields stay null when the short constructor is used. Retrofit 1 leaves null
     * query values out of the request, so the server then receives no such filter.
     */
    private String mDuration;
    private String mDate;
    private String mOrder;
    private Long mGenreId;

    public GetAudiosJob(Context context, int page, Category category) {
        super(context);
        mPage = page;
        mCategory = category;
    }
    public GetAudiosJob(Context context, int page, Category category, String date, String duration, Long genreId, String order){
        super(context);
        mPage = page;
        mCategory = category;
        mDate = date;
        mDuration = duration;
        mGenreId = genreId;
        mOrder = order;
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
        try{
            Service service = mAdapter.create(Service.class);
            ArrayList<Audio> audios;
            // A category whose sub-category list is null is sent as idSubcategory. One that has a
            // list, even an empty one, is sent as idCategory.
            if(mCategory.getSubCategories() == null) {
                audios = service.getAudiosJobBySubcategory(mCategory.getId(), mPage, mDuration, mDate, mGenreId, mOrder);
            }else{
                audios = service.getAudiosJobByCategory(mCategory.getId(), mPage, mDuration, mDate, mGenreId, mOrder);
            }
            // Page 1 starts a new listing, so this category's stored audios are cleared before the
            // page is saved. Any other page number adds to what is already stored.
            if(mPage == 1){
                AudioCategory.clearTable(mCategory);
            }
            AudioCategory.saveAll(audios, mCategory);
            Response response = new Response();
            response.setData(audios);
            notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
        }catch (RetrofitError error){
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

    /**
     * Both methods hit the same endpoint and differ only in whether the id is sent under
     * idCategory or idSubcategory.
     */
    interface Service{
        @GET("/?function=getAudiosByWordsAndFilters&format=json")
        ArrayList<Audio> getAudiosJobByCategory(@Query("idCategory") long idCategory, @Query("page") int page, @Query("duration") String duration,
                                                @Query("date") String date, @Query("idGender") Long genre, @Query("order") String order);

        @GET("/?function=getAudiosByWordsAndFilters&format=json")
        ArrayList<Audio> getAudiosJobBySubcategory(@Query("idSubcategory") long idSubcategory, @Query("page") int page,
                                                   @Query("duration") String duration, @Query("date") String date, @Query("idGender") Long genre,
                                                   @Query("order") String order);
    }

    public static class Response implements ServerResponse{
        ArrayList<Audio> data;
        ResponseStatus status;

        /** Getters and setters */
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
