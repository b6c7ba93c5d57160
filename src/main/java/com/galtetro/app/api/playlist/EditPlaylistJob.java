/*
 * Renames a playlist on the server. If the server does not answer with Stat.ERROR, it applies the
 * new name to the local AudioPlaylist and notifies content observers of the playlist search table.
 * Only the title is sent, so the description is left as it was. A RetrofitError goes to
 * handleError, but unlike the other jobs, a cancellation reports nothing to listeners.
 */
package com.galtetro.app.api.playlist;

import android.content.Context;

import com.activeandroid.content.ContentProvider;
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

public class EditPlaylistJob extends GaltetroJob<EditPlaylistJob.Response> {
    public EditPlaylistJob(Context context, AudioPlaylist playlist, String newName) {
        super(context);
        mPlaylist = playlist;
        mName = newName;
    }

    interface Service{
        @FormUrlEncoded
        @POST("/?function=editList&format=json")
        public Response editList(@Field("list_id")long listId,
                               @Field("list_title")String title,
                               @Field("session")long session);
    }

    public static class Response implements ServerResponse{

        /**
         * Set by runTask from the constructor argument, not parsed from the reply.
         */
        AudioPlaylist playlist;
        Stat stat;
        ResponseStatus status;

        public AudioPlaylist getPlaylist() {
            return playlist;
        }

        public void setPlaylist(AudioPlaylist playlist) {
            this.playlist = playlist;
        }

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

    private AudioPlaylist mPlaylist;
    private String mName;

    @Override
    public Class getResponseType() {
        return Response.class;
    }

    @Override
    public void runTask(){
        try{
            Service service = mAdapter.create(Service.class);
            Response response = service.editList(mPlaylist.getId(), mName,
                    LoginManagerImpl.getInstance(mContext).getSessionId(mContext));
            // Reads the field directly; a missing stat counts as success, the same as OK.
            if (response.stat != Stat.ERROR) {
                mPlaylist.setName(mName);
                mPlaylist.save();
                // Only the AudioPlaylist row was written, so observers registered on the
                // AudioPlaylistSearch content URI have to be told of the change explicitly.
                mContext.getContentResolver().notifyChange(ContentProvider.createUri(AudioPlaylistSearch.class, null), null);
            }
            // Listeners always get the playlist instance, but its name has changed only if the
            // server accepted the edit. A server error reaches them as ERROR.
            response.setPlaylist(mPlaylist);
            notifyListeners(response.stat != Stat.ERROR ? ResponseStatus.SUCCESS : ResponseStatus.ERROR, response, Response.class);
        }catch (RetrofitError e){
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

    }
}
