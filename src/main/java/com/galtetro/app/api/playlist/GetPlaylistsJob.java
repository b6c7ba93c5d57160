/*
 * Loads one page of the user's playlists from the server and caches it in the AudioPlaylistSearch
 * table. runTask posts the session, a zero-based page number and a fixed page size. When the first
 * page arrives it clears the table, then it saves the list and notifies listeners with SUCCESS. A
 * RetrofitError or a cancel goes to handleError.
 */
package com.galtetro.app.api.playlist;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.AudioPlaylist;
import com.galtetro.app.model.AudioPlaylistSearch;
import com.galtetro.app.model.ResponseStatus;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class GetPlaylistsJob extends GaltetroJob<GetPlaylistsJob.Response> {

    /**
     * Sent as the output field, so each request asks for at most 10 playlists.
     */
    public static final int NUM_PLAYLIST_RESPONSE = 10;
    /**
     * One-based page number from the caller; page 1 also resets the cache.
     */
    private int mPage;

    interface Service {

        @FormUrlEncoded
        @POST("/?function=getListsByUser&format=json")
        List<AudioPlaylist> getListsByUser(@Field("session") long session, @Field("pag") int page, @Field("output") int num_results);
    }

    public GetPlaylistsJob(Context context, int page) {
        super(context);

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
            Service service = mAdapter.create(Service.class);
            // The server pages from zero, so the one-based page is shifted down: page 3 is sent as
            // pag 2.
            List<AudioPlaylist> data = service.getListsByUser(LoginManagerImpl.getInstance(mContext).getSessionId(mContext), mPage - 1, NUM_PLAYLIST_RESPONSE);
            if (data != null){
                // Clearing only on the first page lets later pages append to the cache instead of
                // replacing it; a null list leaves the table untouched.
                if (mPage == 1) {
                    AudioPlaylistSearch.clearTable();
                }
                AudioPlaylistSearch.saveAll(data);
            }
            Response response;
            response = new Response();
            // data may be null here, and listeners still receive SUCCESS.
            response.setData(data);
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
        List<AudioPlaylist> data;
        ResponseStatus status;

        public List<AudioPlaylist> getData() {
            return data;
        }

        public void setData(List<AudioPlaylist> data) {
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
