/*
 * Loads one page of the user's listening history and rebuilds the local copy. runTask fetches the
 * page with the stored session and wipes the AudioListened table when page is 1. It then saves
 * every audio and a matching AudioListened row inside one transaction before handing the list to
 * listeners. A null list is reported as an error with no response, and Retrofit failures go to
 * handleError.
 */
package com.galtetro.app.api.audios;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioListened;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.UserPreferences;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class ListenedAudiosJob extends GaltetroJob<ListenedAudiosJob.Response> {

    private Context context;
    /**
     * Treated as 1-based, since page 1 resets the table; later pages add to the table rather than
     * replace it.
     */
    private int page;

    public ListenedAudiosJob(Context context, int page) {
        super(context);

        this.context = context;
        this.page = page;
    }

    @Override
    public Class getResponseType() {
        return Response.class;
    }

    @Override
    public void runTask() {
        try {
            Service service = mAdapter.create(Service.class);
            UserPreferences userPreferences = new UserPreferences(context);
            ArrayList<Audio> listenedAudios = service.getListenedAudios(userPreferences.getSession(), page);

            // Runs before the null check, so a first-page request that returns null still leaves
            // the table empty. Fetching pages 1, 2 and 3 in order builds the full history, while
            // going back to 1 drops the rows already stored.
            if (page == 1) AudioListened.clearTable();

            if (listenedAudios != null) {

                final Response response = new Response();

                // All saves share one transaction. If any save throws, setTransactionSuccessful is
                // skipped and endTransaction rolls the batch back, so a page is stored whole or
                // not at all.
                ActiveAndroid.beginTransaction();
                try {
                    for (Audio audio : listenedAudios) {
                        audio.saveAudio();
                        AudioListened audioListened = new AudioListened(audio);
                        audioListened.save();
                    }
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }

                // The status is set on the response itself as well as passed to notifyListeners.
                response.setStatus(ResponseStatus.SUCCESS);
                response.setListenedAudios(listenedAudios);
                notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
            } else
                notifyListeners(ResponseStatus.ERROR, null, Response.class);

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

    interface Service {
        @GET("/?function=getListenedAudios&format=json")
        ArrayList<Audio> getListenedAudios(
                @Query("session") long session,
                @Query("page") int page);
    }

    public static class Response implements ServerResponse {

        ArrayList<Audio> listenedAudios;
        ResponseStatus status;

        public Response() {
        }

        public ArrayList<Audio> getListenedAudios() {
            return listenedAudios;
        }

        public void setListenedAudios(ArrayList<Audio> listenedAudios) {
            this.listenedAudios = listenedAudios;
        }

        @Override
        public void setStatus(ResponseStatus status) {
            this.status = status;
        }

        @Override
        public ResponseStatus getStatus() {
            return status;
        }
    }

}
