/*
 * Removes the like on one audio on the server and undoes it locally. runTask sends the session
 * with the audio id and attaches the audio to the parsed reply. When stat is OK it lowers the
 * stored recommend count, deletes the AudioLike entry and reports success; any other stat is
 * reported as an error, and Retrofit failures go to handleError. Unlike adding a like, no rating
 * event is posted here.
 */
package com.galtetro.app.api.audios;

import android.content.Context;

import com.activeandroid.query.Select;
import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioLike;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;
import com.galtetro.app.model.UserPreferences;

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class DeleteFromLikeJob extends GaltetroJob<DeleteFromLikeJob.Response> {

    private Context mContext;
    private Audio mAudio;

    public DeleteFromLikeJob(Context context, Audio audio) {
        super(context);

        mContext = context;
        mAudio = audio;
    }

    @Override
    public Class getResponseType() {
        return Response.class;
    }

    @Override
    public void runTask() {
        try {
            Service service = mAdapter.create(Service.class);
            UserPreferences userPreferences = new UserPreferences(mContext);
            Response response = service.deleteFromLike(userPreferences.getSession(), mAudio.getId());
            response.setAudio(mAudio);
            // Local state changes only after the server confirms, so an error stat leaves the
            // database as it was.
            if (response.stat == Stat.OK) {
                updateAudio();
                response.status = ResponseStatus.SUCCESS;
                notifyListeners(ResponseStatus.SUCCESS, response, Response.class);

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

    /**
     * Reads the stored row by id and decrements from it: a stored 5 becomes 4. No lower bound is
     * applied, so a stored 0 would become -1.
     */
    public void updateAudio() {
        Audio audio = new Select().from(Audio.class).where("_id = ?", mAudio.getId()).executeSingle();
        audio.setNumrecommends(audio.getNumrecommends() - 1);
        audio.saveAudio();
        AudioLike.delete(mAudio);
    }

    @Override
    protected void onCancel() {
        handleError(Response.class);
    }

    /**
     * Uses the same audiolist field name as the add call, carrying a single id.
     */
    public interface Service {
        @FormUrlEncoded
        @POST("/?function=deleteFromLike&format=json")
        Response deleteFromLike(@Field("session") long session, @Field("audiolist") long audioId);
    }

    /**
     * Same shape as the like reply without closeDialog; audio comes from the job and stat from the
     * server.
     */
    public static class Response implements ServerResponse{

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
