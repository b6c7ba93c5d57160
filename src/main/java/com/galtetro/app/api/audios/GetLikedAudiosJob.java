/*
 * Fetches the first page of liked audios, either the signed-in user's own or another user's by id.
 * It stores them through AudioLike.saveAll and hands the list to listeners. The query sends a
 * session only when no user id is given, so the server tells the two cases apart by which
 * parameter is present. Every parsed reply is reported as success; only Retrofit failures go to
 * handleError.
 */
package com.galtetro.app.api.audios;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioLike;
import com.galtetro.app.model.ResponseStatus;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class GetLikedAudiosJob extends GaltetroJob<GetLikedAudiosJob.Response> {

    /**
     * Never changed in this class, so each run asks for page 1.
     */
    private int mPage = 1;
    /**
     * Null means the signed-in user's own likes; a value selects that user's likes.
     */
    private Long mUserId;

    public GetLikedAudiosJob(Context context) {
        super(context);
    }

    public GetLikedAudiosJob(Context context, Long userId) {
        super(context);
        this.mUserId = userId;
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
            final Service service = mAdapter.create(Service.class);
            // Retrofit 1 leaves out query parameters whose value is null. With mUserId set no
            // session is sent, and without it user_id is omitted.
            ArrayList<Audio> audios = service.getLikedAudios(mUserId != null ? null : LoginManagerImpl.getInstance(mContext).getSessionId(mContext), mPage, mUserId);
            // Saved before listeners are notified, with the same user id, which may be null.
            AudioLike.saveAll(audios, mUserId);

            final Response response = new Response();
            response.setData(audios);
            // Echoes the requested id so listeners can tell the user's own likes (null) from
            // another user's.
            response.setUserId(mUserId);
            notifyListeners(ResponseStatus.SUCCESS, response, Response.class);

        } catch (RetrofitError retrofitError) {
            retrofitError.printStackTrace();
            handleError(retrofitError, Response.class);
        }
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    @Override
    protected void onCancel() {
        handleError(Response.class);
    }

    public static class Response implements ServerResponse {

        ArrayList<Audio> data;
        ResponseStatus status;
        Long userId;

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

        public Long getUserId() {
            return userId;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }
    }

    interface Service {
        @GET("/?function=getLikedAudios&format=json")
        ArrayList<Audio> getLikedAudios(
                @Query("session") Long session,
                @Query("page") int page,
                @Query("user_id") Long user_id);
    }
}
