/*
 * Fetches the list of genres for the filter screen and prepends a local entry titled with the
 * explore_filter_genre_any string. runTask calls getGenders with the session id and inserts that
 * entry at index 0. It also builds a CharSequence array of titles in the same order, so an index
 * picked from the array maps to the same Genre in the list. On a RetrofitError, listeners get a
 * CONNECTION_ERROR Response with no genres set.
 */
package com.galtetro.app.api.explore;

import android.content.Context;

import com.galtetro.app.R;
import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Genre;
import com.galtetro.app.model.ResponseStatus;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Gets available genres
 */
public class GetGenderJob extends GaltetroJob<GetGenderJob.Response> {

    public GetGenderJob(Context context) {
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
        try{
            Service service = mAdapter.create(Service.class);
            List<Genre> genres = service.getGenders(LoginManagerImpl.getInstance(mContext).getSessionId(mContext));
            // The added entry sets only a title, so every other field keeps whatever Genre's
            // no-argument constructor leaves.
            Genre all = new Genre();
            all.setTitle(mContext.getString(R.string.explore_filter_genre_any));
            genres.add(0 , all);
            Response response = new Response();
            response.setGenres(genres);
            // Sized from the list after the insert. For a server reply of 5 genres, the array
            // holds 6 titles, with the local entry at index 0.
            CharSequence[] gendersString = new CharSequence[genres.size()];
            int i = 0;
            for(Genre genre : genres){
                gendersString[i] = genre.getTitle();
                i++;
            }
            response.setGenresString(gendersString);
            notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
        }catch (RetrofitError error){
            error.printStackTrace();
            Response response = new Response();
            notifyListeners(ResponseStatus.CONNECTION_ERROR, response, Response.class);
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

    interface Service{
        @GET("/?function=getGenders&format=json")
        List<Genre> getGenders(@Query("session") long session);
    }

    public static class Response implements ServerResponse{
        List<Genre> genres;
        ResponseStatus status;
        CharSequence[] genresString;

        /** Getters and setters */
        public CharSequence[] getGenresString() {
            return genresString;
        }

        public void setGenresString(CharSequence[] genresString) {
            this.genresString = genresString;
        }

        @Override
        public ResponseStatus getStatus() {
            return status;
        }

        @Override
        public void setStatus(ResponseStatus status) {
            this.status = status;
        }

        public List<Genre> getGenres() {
            return genres;
        }

        public void setGenres(List<Genre> genres) {
            this.genres = genres;
        }
    }
}
