/*
 * Removes a batch of audios from the user's listening history. runTask collects the ids from the
 * given list in order and posts them with the session to the history-delete endpoint. On an OK
 * stat it deletes each audio's AudioListened row before notifying listeners of success. Any other
 * stat is reported as an error, Retrofit failures go to handleError, and a cancelled job takes the
 * same error route.
 */
package com.galtetro.app.api.audios;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioListened;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;
import com.galtetro.app.model.UserPreferences;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public class DeleteFromListenedJob extends GaltetroJob<DeleteFromListenedJob.Response> {


    private int mPage = 0;
    private Context mContext;

    /**
     * runTask reads this list twice: once to build the ids sent to the server, and again to delete
     * the matching local rows.
     */
    private ArrayList<Audio> listAudio;


    public DeleteFromListenedJob(Context context, ArrayList<Audio> listAudio) {
        super(context);

        mContext = context;
        this.listAudio = listAudio;
    }

    @Override
    public Class getResponseType() {
        return Response.class;
    }

    @Override
    public void runTask() {
        try {
            UserPreferences userPreferences = new UserPreferences(mContext);
            // Ids follow the order of listAudio. An empty list yields no ids and, on OK, no local
            // deletes.
            final ArrayList<Long> audioIdList = new ArrayList<>();
            Service serviceAudio = mAdapter.create(Service.class);

            for (Audio audio : listAudio) {
                audioIdList.add(audio.getId());
            }

            Response response = serviceAudio.deleteFromListened(userPreferences.getSession(), audioIdList);

            // Local history rows are removed only when the server confirms, so a failed call
            // leaves the local history intact.
            if (response.stat == Stat.OK) {

                for (Audio audio : listAudio)
                    AudioListened.delete(audio);

                response.status = ResponseStatus.SUCCESS;
                notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
                audioIdList.clear();

            } else {
                notifyListeners(ResponseStatus.ERROR, response, Response.class);
            }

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


    /**
     * Posts to deleteFromHistory, with the whole id list in the audiolist field of one request.
     */
    public interface Service {
        @FormUrlEncoded
        @POST("/?function=deleteFromHistory&format=json")
        Response deleteFromListened(
                @Field("session") long session,
                @Field("audiolist") ArrayList<Long> audioList);
    }

    public interface ServiceAllAudios {

        @GET("/?function=getListenedAudios&format=json")
        ArrayList<Audio> getListenedAudios(
                @Query("session") long session,
                @Query("page") int page);
    }

    /**
     * Only stat is filled from the server here; this job never sets audio.
     */
    public static class Response implements ServerResponse {

        Audio audio;
        Stat stat;
        String errorcode;

        ResponseStatus status;

        public Audio getAudio() {
            return audio;
        }

        public void setAudio(Audio audio) {
            this.audio = audio;
        }

        @Override
        public ResponseStatus getStatus() {
            return status;
        }

        @Override
        public void setStatus(ResponseStatus status) {
        }

        public Stat getStat() {
            return stat;
        }

        public void setStat(Stat stat) {
            this.stat = stat;
        }
    }


}
