/*
 * Deletes a playlist on the server and then removes its local AudioPlaylistSearch row and the
 * AudioPlaylist itself. The local rows go only when the server does not answer with Stat.ERROR. On
 * a server error nothing local is touched, and listeners get ERROR with the server's reply. A
 * RetrofitError and a cancellation both go through handleError.
 */
package com.galtetro.app.api.playlist;

import android.content.Context;

import com.activeandroid.query.Select;
import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.AudioPlaylist;
import com.galtetro.app.model.AudioPlaylistSearch;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class DeletePlaylistJob extends GaltetroJob<DeletePlaylistJob.Response> {

    public static class Response implements ServerResponse{
        Stat stat;
        ResponseStatus status;

        public Stat getStat() {
            return stat;
        }

        public void setStat(Stat stat) {
            this.stat = stat;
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

    interface Service{
        @FormUrlEncoded
        @POST("/?function=removeList&format=json")
        public Response removeList(@Field("session")long session, @Field("list_id")long listId);
    }

    @Override
    public void onAdded() {
    }

    private AudioPlaylist mPlaylist;

    public DeletePlaylistJob(Context context, AudioPlaylist playlist) {
        super(context);
        mPlaylist = playlist;
    }

    @Override
    public Class getResponseType() {
        return Response.class;
    }

    @Override
    public void runTask(){
        try{
            Service  service = mAdapter.create(Service.class);
            // The server is asked first, and local rows are removed only after it agrees, so a
            // failed request leaves the playlist in place locally.
            Response response =service.removeList(LoginManagerImpl.getInstance(mContext).getSessionId(mContext),
                    mPlaylist.getId());

            if (response.getStat() != Stat.ERROR){
                // Finds by its audioPlaylist column the search row that CreatePlaylistJob saved
                // alongside the playlist; a playlist stored without one simply skips this delete.
                AudioPlaylistSearch search = new Select()
                        .from(AudioPlaylistSearch.class)
                        .where("audioPlaylist=?", mPlaylist.getId())
                        .executeSingle();
                if (search != null) search.delete();
                // The search row goes first, so no search entry is left referring to a playlist
                // row that no longer exists.
                mPlaylist.delete();
                notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
            }else{
                notifyListeners(ResponseStatus.ERROR, response, Response.class);
            }

        }catch(RetrofitError e){
            e.printStackTrace();
            handleError(e, Response.class);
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
}
