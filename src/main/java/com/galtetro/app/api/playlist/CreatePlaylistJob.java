/*
 * Creates a playlist on the server and mirrors it locally, optionally adding a first audio in the
 * same run. runTask first posts the title and description. On any stat but ERROR it saves an
 * AudioPlaylist under the server's id together with an AudioPlaylistSearch row. If an audio was
 * given, it then posts a second request and saves the resulting AudioPlaying entry. Listeners get
 * SUCCESS with stat forced to OK, or ERROR with stat set to ERROR, and a failed second request
 * still leaves the playlist saved both locally and on the server.
 */
package com.galtetro.app.api.playlist;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioPlaying;
import com.galtetro.app.model.AudioPlaylist;
import com.galtetro.app.model.AudioPlaylistSearch;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class CreatePlaylistJob extends GaltetroJob<CreatePlaylistJob.Response> {




    public static class Response implements ServerResponse{
        long id;
        Stat stat;
        ResponseStatus status;
        /**
         * Never set by runTask; it holds only what the server reply contained.
         */
        String title;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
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

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }




    interface Service{
        @FormUrlEncoded
        @POST("/?function=setList&format=json")
        public Response createPlaylist(@Field("list_title") String title,
                                         @Field("list_description") String description,
                                         @Field("session") long session);

        /**
         * Same endpoint as AddAudioToListJob, declared here so the audio can be added within this
         * job's run and against the new list's id.
         */
        @FormUrlEncoded
        @POST("/?function=addAudioToList&format=json")
        public Response addAudioToList(@Field("list_fklist")long listId,
                                       @Field("list_fkaudio")long audioId,
                                       @Field("session") long session);
    }

    @Override
    public void onAdded() {

    }

    private String mTitle;
    private String mDescription;
    private Audio mAudio;

    /**
     * Leaves mAudio null, so runTask stops after creating the playlist and its search row.
     */
    public CreatePlaylistJob(Context context, String title, String description) {
        super(context);
        mTitle = title;
        mDescription = description;
    }

    public CreatePlaylistJob(Context context, String title, String description, Audio audio) {
        super(context);
        mTitle = title;
        mDescription = description;
        mAudio = audio;
    }

    @Override
    public Class getResponseType() {
        return Response.class;
    }

    @Override
    public void runTask(){
        try{
            Service  service = mAdapter.create(Service.class);
            Response response = service.createPlaylist(mTitle, mDescription,
                    LoginManagerImpl.getInstance(mContext).getSessionId(mContext));
            if(response.getStat() != Stat.ERROR) {
                // Title and description come from the job, while the id comes from the server, so
                // later requests address the same list.
                AudioPlaylist playlist = new AudioPlaylist(mTitle, mDescription);
                playlist.setId(response.getId());
                playlist.save();
                AudioPlaylistSearch playlistSearch = new AudioPlaylistSearch(playlist);
                playlistSearch.save();
                if(mAudio != null) {

                    Response audioResponse = service.addAudioToList(playlist.getId(), mAudio.getId(),
                            LoginManagerImpl.getInstance(mContext).getSessionId(mContext));
                    if(audioResponse.getStat() != Stat.ERROR) {
                        // Counts entries already stored for the new playlist; with none, the audio
                        // goes to position 0.
                        int position = playlist.audios() != null ? playlist.audios().size() : 0;
                        AudioPlaying audioPlaying = new AudioPlaying(mAudio, position);
                        audioPlaying.setId(audioResponse.getId());
                        audioPlaying.setPlaylist(playlist);
                        audioPlaying.save();
                    } else {
                        // The response passed on is the one from the create call, so its id is the
                        // new playlist's id even though the report is ERROR.
                        response.setStat(Stat.ERROR);
                        notifyListeners(ResponseStatus.ERROR, response, Response.class);
                        return;
                    }
                }
                // Overwrites whatever stat the server sent, so listeners see OK on every success
                // path, with or without an audio.
                response.setStat(Stat.OK);
                notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
            } else {
                response.setStat(Stat.ERROR);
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
