/*
 * Fetches one playlist by its id from the server, stores it locally and hands it to listeners.
 * runTask sends the current session id and the playlist id, then maps the decoded body into a new
 * AudioPlaylist. That playlist is saved and attached to the Response before listeners are notified
 * with SUCCESS. A RetrofitError, or a cancel, is routed to handleError instead, and a failed run
 * is not re-run.
 */
package com.galtetro.app.api.playlist;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.AudioPlaying;
import com.galtetro.app.model.AudioPlaylist;
import com.galtetro.app.model.ResponseStatus;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class GetPlaylistByIdJob extends GaltetroJob<GetPlaylistByIdJob.Response> {

    /**
     * Kept as a String and posted unchanged as the list_id form field.
     */
    private String mPlaylistId;

    interface Service {
        @FormUrlEncoded
        @POST("/?function=getListById&format=json")
        Response getListById(@Field("session") long session, @Field("list_id") String list_id);

        @FormUrlEncoded
        @POST("/?function=getAudiosByList&format=json")
        List<AudioPlaying> getAudiosByList(@Field("session") long session,@Field("list_id") long list_id);
    }

    public GetPlaylistByIdJob(Context context, String playlistId) {
        super(context);

        mPlaylistId = playlistId;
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
            Response response = null;
            Service service = mAdapter.create(Service.class);
            // The session id is read from the LoginManagerImpl singleton on each run, so the call
            // uses whatever session is current when the job executes.
            response = service.getListById(LoginManagerImpl.getInstance(mContext).getSessionId(mContext), mPlaylistId);
            // Only a body with a decoded stat object yields a local playlist; otherwise the
            // response, possibly null, is passed on with no database write.
            if (response != null && response.getData() != null){
                AudioPlaylist playlist = new AudioPlaylist();
                playlist.setId(response.getData().getId());
                // The server's title becomes the local playlist name.
                playlist.setName(response.getData().getTitle());
                playlist.setDescription(response.getData().getDescription());
                // Every playlist saved by this job is flagged as shared, whatever the server sent.
                playlist.setShared(true);
                playlist.save();
                // The saved model is attached so listeners get the local AudioPlaylist rather than
                // only the raw server fields.
                response.setPlaylist(playlist);
            }

            // Reached by both branches above, so listeners can receive SUCCESS with a null
            // response or with a null playlist and must check.
            notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
        } catch (RetrofitError error) {
            error.printStackTrace();
            handleError(error, Response.class);
        }
    }

    @Override
    protected void onCancel() {
        // A cancel is reported to listeners through the error path for this response type.
        handleError(Response.class);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Returning false means a throwable never causes the job to run again.
        return false;
    }

    /**
     * Holds the JSON object found under the stat key; Gson fills the fields directly.
     */
    private class PlayListResponse {

        long id;
        String title;
        String description;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

    public static class Response implements ServerResponse {

        /**
         * The server puts the playlist object under the key stat, so that key is mapped onto data.
         */
        @SerializedName("stat")
        PlayListResponse data;

        ResponseStatus status;

        /**
         * Not part of the JSON; runTask sets it after the local save.
         */
        AudioPlaylist playlist;

        public AudioPlaylist getPlaylist() {
            return playlist;
        }

        public void setPlaylist(AudioPlaylist playlist) {
            this.playlist = playlist;
        }

        public PlayListResponse getData() {
            return data;
        }

        public void setData(PlayListResponse data) {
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
